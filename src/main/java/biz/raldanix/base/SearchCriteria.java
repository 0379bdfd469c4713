package biz.raldanix.base;

import biz.raldanix.util.ConvertUtils;
import biz.raldanix.util.TypeUtils;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Search Criteria used to compose the "Where clause" from a <b>Collection</b> of <b>SearchElement</b>.
 *
 */
public class SearchCriteria implements Serializable {

	protected static Log logger = LogFactory.getLog(SearchCriteria.class);

	private static final long serialVersionUID = -2061475718123964544L;

	/* Search Results */
	public static final int MAX_RESULTS = 50000;

	/* ORDER BY */
	private static final String ORDER_BY = " ORDER BY BEAN.key DESC ";

	/* Blocks */
	public final static String BLOCK_A = "A";
	public final static String BLOCK_B = "B";
	public final static String BLOCK_C = "C";

	/* (Collection<SearchElement>) Search Elements */
	private Collection<SearchElement> elements;

	/* (String) Where */
	private String where;

	/* (String) Select */
	private String select;

	/* (String) Order By */
	private String orderBy;

	/* Inter-Blocks Logic (A, B) */
	private String blockABLogic;

	/* Inter-Blocks Logic (B, C) */
	private String blockBCLogic;

	/**
	 * @return the where
	 */
	public String getWhere() {
		return where;
	}

	/**
	 * @param where the where to set
	 */
	public void setWhere(String where) {
		this.where = where;
	}

	/**
	 * @return the select
	 */
	public String getSelect() {
		return select;
	}

	/**
	 * @param select the select to set
	 */
	public void setSelect(String select) {
		this.select = select;
	}

	/**
	 * Append a String to a "Select Statement"
	 *
	 * @param select
	 */
	public void appendSelect(String select) {
		// Each fragment is padded with spaces on both sides, so null plus "FROM X" gives " FROM X
		// ".
		if (this.select == null) { this.select = ""; }

		this.select = this.select.concat(" ").concat(select).concat(" ");
	}

	/**
	 * @return the orderBy
	 */
	public String getOrderBy() {
		return orderBy;
	}

	/**
	 * @param orderBy the orderBy to set
	 */
	public void setOrderBy(String orderBy) {
		this.orderBy = orderBy;
	}

	/**
	 * @return the elements
	 */
	public Collection<SearchElement> getElements() {
		return elements;
	}

	/**
	 * @param elements the elements to set
	 */
	public void setElements(Collection<SearchElement> elements) {
		this.elements = elements;
	}

	/**
	 * Insert a <b>SearchElement</b> into the elements <b>Series</b>...
	 *
	 * @param element is a <b>SearchElement</b>
	 */
	public void insert(SearchElement element) {
		if (elements == null) {
			elements = new LinkedList<SearchElement>();
		}

		elements.add(element);
	}

	/**
	 * Returns <b>TRUE</b> if the <b>Search Element</b> (by the field name) has been
	 * inserted into the <b>Search Criteria</b>...
	 *
	 * @param field
	 * @return
	 */
	public boolean hasElement(String field) {
		boolean has = false;

		if (field != null && elements != null && !elements.isEmpty()) {
			Iterator iterator = elements.iterator();
			while (iterator.hasNext() && !has) {
				SearchElement element = (SearchElement) iterator.next();
				// The lookup field is passed through TypeUtils.stripType before an exact
				// comparison. The first match wins.
				if (element.getField().equals(TypeUtils.stripType(field))) {
					has = true;
				}
			}
		}
		return has;
	}

	/**
	 * Returns the specified <b>Search Element</b> (by the field name)...
	 *
	 * @param field
	 * @return
	 */
	public SearchElement getElement(String field) {
		SearchElement s = null;

		if (field != null && elements != null && !elements.isEmpty()) {
			Iterator iterator = elements.iterator();
			while (iterator.hasNext() && s == null) {
				SearchElement element = (SearchElement) iterator.next();
				if (element.getField().equals(TypeUtils.stripType(field))) {
					s = element;
				}
			}
		}
		return s;
	}

	public String getBlockABLogic() {
		return blockABLogic;
	}

	public void setBlockABLogic(String blockABLogic) {
		this.blockABLogic = blockABLogic;
	}

	public String getBlockBCLogic() {
		return blockBCLogic;
	}

	public void setBlockBCLogic(String blockBCLogic) {
		this.blockBCLogic = blockBCLogic;
	}

	/**
	 * Returns the WHERE clause composed by all search elements.
	 *
	 * @return
	 * @see biz.raldanix.base.SearchElement#getHqlWhereFragment()
	 */
	public String getWhereClause() {
		String w = null;

		if (elements == null) {
			logger.debug("-->getWhereClause: ELEMENTS NULL");
		} else {

			StringBuilder buf = new StringBuilder(512);
			StringBuilder bufA = new StringBuilder(512);
			StringBuilder bufB = new StringBuilder(512);
			StringBuilder bufC = new StringBuilder(512);

			// logic of the first element of block B / block C, used between blocks
			String lBC = null,	lAB = null;

			// Elements are walked in the iteration order of the collection, copied into a list.
			ListIterator iterator = new LinkedList<SearchElement>(elements).listIterator(0);

			boolean first = true;

			// Blocks
			boolean firstA = first;
			boolean firstB = first;
			boolean firstC = first;

			while (iterator.hasNext()) {
				SearchElement element = (SearchElement) iterator.next();

				// Elements with no block, or with an unknown block, go to buf joined by their own
				// logic. The first element overall contributes no logic.
				if (element.getBlock() == null) {
					if (!first && element.getLogic() != null) {
						buf.append(' ').append(element.getLogic()).append(' ');
						logger.debug("-->getWhereClause: BUF - NOT FIRST");
					}
					buf.append(element.getHqlWhereFragment());
					logger.debug(MessageFormat.format("-->getWhereClause: BUF - {0}", buf));
				} else if (element.getBlock().equals(BLOCK_A)) {
					if (!firstA) {
						bufA.append(' ');
					}
					// Later elements are joined as " LOGIC fragment", e.g. "a = 1" then "OR b = 2"
					// gives "a = 1 OR b = 2".
					if (!firstA && (element.getLogic() != null)) {
						bufA.append(element.getLogic()).append(' ');
					}
					bufA.append(element.getHqlWhereFragment());
					firstA = false;
				} else if (element.getBlock().equals(BLOCK_B)) {
					if (!firstB) {
						bufB.append(' ');
					}
					if (!firstB && (element.getLogic() != null)) {
						bufB.append(element.getLogic()).append(' ');
					}
					// The first element of B (or C) supplies the operator joining it to the
					// previous block. It is used only when blockABLogic (or blockBCLogic) is
					// unset.
					if (firstB && (element.getLogic() != null)) {
						lAB = element.getLogic();
					}
					bufB.append(element.getHqlWhereFragment());
					firstB = false;
				}
				else if (element.getBlock().equals(BLOCK_C)) {
					if (!firstC) {
						bufC.append(' ');
					}
					if (!firstC && (element.getLogic() != null)) {
						bufC.append(element.getLogic()).append(' ');
					}
					if (firstC && (element.getLogic() != null)) {
						lBC = element.getLogic();
					}
					bufC.append(element.getHqlWhereFragment());
					firstC = false;
				}
				else {
					logger.debug(MessageFormat.format("-->getWhereClause: Why is it here? Block={0}", element.getBlock()));
					if (!first && element.getLogic() != null) {
						buf.append(' ').append(element.getLogic()).append(' ');
					}
					buf.append(element.getHqlWhereFragment());
				}

				first = false;
				logger.debug(MessageFormat.format("-->getWhereClause: BLOCK:{0}", element.getBlock()));
			}

			// JOINED BLOCKS
			if (buf.length() > 3 && bufA.length() < 3 && bufB.length() < 3 && bufC.length() < 3) {	// buf ONLY
			 	logger.debug("-->getWhereClause: buf ONLY");
				w = buf.toString();

			} else if (bufA.length() > 3 && bufB.length() < 3 && bufC.length() < 3) {	// bufA ONLY
				logger.debug("-->getWhereClause: bufA ONLY");
				w = bufA.toString();

			} else if (bufA.length() < 3 && bufB.length() > 3 && bufC.length() < 3) {	// bufB ONLY
				logger.debug("-->getWhereClause: bufB ONLY");
				w = bufB.toString();

			} else if (bufA.length() < 3 && bufB.length() < 3 && bufC.length() > 3) {	// bufC ONLY
				logger.debug("-->getWhereClause: bufC ONLY");
				w = bufC.toString();

			} else if (bufA.length() > 3 && bufB.length() > 3 && bufC.length() < 3) {	// bufA, bufB
				logger.debug("-->getWhereClause: bufA, buf B");

				StringBuilder bufAB = new StringBuilder(512);
				bufAB.append('(').append(bufA.toString()).append(") ");
				bufAB.append(blockABLogic != null ? blockABLogic : lAB);
				bufAB.append(" (").append(bufB.toString()).append(')');
				w = bufAB.toString();

			} else if (bufA.length() < 3 && bufB.length() > 3 && bufC.length() > 3) {	// bufB, bufC
				logger.debug("-->getWhereClause: bufB, bufC");

				StringBuilder bufBC = new StringBuilder(512);
				bufBC.append('(').append(bufB.toString()).append(") ");
				bufBC.append(blockBCLogic != null ? blockBCLogic : lBC);
				bufBC.append(" (").append(bufC.toString()).append(')');
				w = bufBC.toString();

			} else if (bufA.length() > 3 && bufB.length() > 3 && bufC.length() > 3) {	// bufA, bufB, bufC
				logger.debug("-->getWhereClause: bufA, bufB, bufC");

				StringBuilder bufAB = new StringBuilder(512);
				bufAB.append('(').append(bufA.toString()).append(") ");
				bufAB.append(blockABLogic != null ? blockABLogic : lAB);
				bufAB.append(" (").append(bufB.toString()).append(") ");
				bufAB.append(blockBCLogic != null ? blockBCLogic : lBC);
				bufAB.append(" (").append(bufC.toString()).append(')');
				w = bufAB.toString();

			} else if (bufA.length() > 3 && bufB.length() < 3 && bufC.length() > 3) {	// bufA, bufC
				logger.debug("-->getWhereClause: bufA, bufC");

				StringBuilder bufAC = new StringBuilder(512);
				bufAC.append('(').append(bufA.toString()).append(") ");
				bufAC.append(blockBCLogic != null ? blockBCLogic : lBC);
				bufAC.append(" (").append(bufC.toString()).append(')');
				w = bufAC.toString();

			} else {
				// Combinations not listed leave no composed clause.
				w = null;
			}

			// Elements without a block are combined with the blocks.
			if (buf.length() > 3 && w != null && (bufA.length() > 3 || bufB.length() > 3 || bufC.length() > 3)) {
				w = "(" + buf.toString() + ") AND (" + w + ")";
			}
		}

		// This sets the where field to "" as a side effect when it was null.
		if (where == null) { where = ""; }

		// The where prefix is followed by the parenthesized clause. For example, A "x = 1", B "y =
		// 2" and AB logic "OR" give "((x = 1) OR (y = 2))".
		return w == null ? where : where.concat("(").concat(w).concat(")");
	}

	/**
	 * Returns the <b>Select Statement</b> using the WHERE clause composed by all search elements.
	 *
	 * @return
	 */
	public String getStatement() {
		// select must be set. A blank orderBy falls back to key descending.
		return select.concat(getWhereClause()).concat(ConvertUtils.isBlank(orderBy) ? ORDER_BY : orderBy);
	}
}
