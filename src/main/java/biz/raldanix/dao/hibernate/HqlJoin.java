package biz.raldanix.dao.hibernate;

/**
 * One join of a search query, registered under its alias by the viewbeans
 * (getSearchJoinRegistry) and appended to the select clause by the SearchWrapper.
 * <p/>
 * Joins are kept sorted by order, then alias, so that a join through a parent alias
 * (order 1) comes after the join that defines that alias (order 0), and the same join
 * is added only once.
 */
public class HqlJoin implements Comparable<HqlJoin> {

	/**
	 * The HQL join kinds.
	 */
	public static enum Type {
		LEFT, INNER, RIGHT
	}

	private String alias;
	private String property;
	private Type type = Type.INNER;
	private int order;
	private String parentAlias;

	private HqlJoin(String alias) {
		this.alias = alias;
	}

	public static HqlJoin getInstance(String alias) {
		return new HqlJoin(alias);
	}

	/**
	 * @param path the joined association, e.g. "BEAN.contacts" or "abs.approvals"
	 */
	public HqlJoin property(String path) {
		this.property = path;
		return this;
	}

	public HqlJoin type(Type type) {
		this.type = type;
		return this;
	}

	public HqlJoin order(int order) {
		this.order = order;
		return this;
	}

	/**
	 * @param parentAlias the alias of the join the property path starts from
	 */
	public HqlJoin parentAlias(String parentAlias) {
		this.parentAlias = parentAlias;
		return this;
	}

	public boolean hasParent() {
		return parentAlias != null;
	}

	public String getParentAlias() {
		return parentAlias;
	}

	public int compareTo(HqlJoin other) {
		if (order != other.order) {
			return order < other.order ? -1 : 1;
		}
		return alias.compareTo(other.alias);
	}

	/**
	 * @return the join clause, e.g. " LEFT JOIN BEAN.contacts contact"
	 */
	@Override
	public String toString() {
		return " " + type.name() + " JOIN " + property + " " + alias;
	}
}
