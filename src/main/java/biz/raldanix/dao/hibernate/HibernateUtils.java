package biz.raldanix.dao.hibernate;

import biz.raldanix.base.Databean;
import biz.raldanix.exceptions.IsManException;
import biz.raldanix.util.TypeTokens;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Hibernate;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.type.Type;

/**
 * Hibernate helpers shared by the DAO and its tasks.
 */
public class HibernateUtils {

	private static final Log logger = LogFactory.getLog(HibernateUtils.class);

	private HibernateUtils() {
	}

	/**
	 * Maps the type tokens of {@link TypeTokens} to Hibernate types. A list or array token
	 * gives the type of its elements, as setParameterList expects.
	 *
	 * @param typeTokens the tokens, e.g. "string", "date", "long-list"
	 * @return the Hibernate types in the same order, or null for null tokens
	 */
	public static Type[] convertTypes(String[] typeTokens) {
		if (typeTokens == null) {
			return null;
		}
		Type[] types = new Type[typeTokens.length];
		for (int i = 0; i < typeTokens.length; i++) {
			types[i] = convertType(typeTokens[i]);
		}
		return types;
	}

	private static Type convertType(String token) {
		String element = token;
		if (TypeTokens.isList(token)) {
			element = token.substring(0, token.length() - "-list".length());
		} else if (TypeTokens.isArray(token)) {
			element = token.substring(0, token.length() - "-array".length());
		}

		if (TypeTokens.STRING.equals(element) || TypeTokens.STRING_UPPERCASE.equals(element)) {
			return Hibernate.STRING;
		} else if (TypeTokens.DATE.equals(element)) {
			return Hibernate.DATE;
		} else if (TypeTokens.LONG.equals(element)) {
			return Hibernate.LONG;
		} else if (TypeTokens.INTEGER.equals(element)) {
			return Hibernate.INTEGER;
		} else if (TypeTokens.DOUBLE.equals(element)) {
			return Hibernate.DOUBLE;
		} else if (TypeTokens.FLOAT.equals(element)) {
			return Hibernate.FLOAT;
		} else if (TypeTokens.BOOLEAN.equals(element)) {
			return Hibernate.BOOLEAN;
		} else if (TypeTokens.BYTE.equals(element)) {
			return Hibernate.BYTE;
		}
		throw new IllegalArgumentException("No Hibernate type for the type token [" + token + "]");
	}

	/**
	 * Deletes every persistent bean of the bean's trash in the given session, then empties
	 * the trash.
	 *
	 * @param bean the bean holding the trash
	 * @param session the session of the current transaction
	 * @throws IsManException when a delete fails
	 */
	public static void emptyTrash(Databean bean, Session session) throws IsManException {
		Collection<Databean> trash = bean.getTrash();
		if (trash == null || trash.isEmpty()) {
			return;
		}
		try {
			for (Databean item : trash) {
				if (item != null && item.isPersistent()) {
					logger.debug("emptyTrash(): deleting " + item.getClass().getName() + " key=" + item.getKey());
					session.delete(item);
				}
			}
		} catch (HibernateException e) {
			ExceptionHandler.handleExceptions(e);
			throw new IsManException(e.getMessage(), e);
		}
		bean.setTrash(null);
	}

	/**
	 * Initialises a bean, or each bean of a collection, and the lazy associations named by
	 * the paths. A path is first asked of the bean's getLazyAssociation; a path the bean does
	 * not register is followed property by property ("address.phones"), through collections.
	 *
	 * @param target a bean or a collection of beans
	 * @param paths the association paths, may be null
	 */
	public static void initializeLazy(Object target, Object[] paths)
			throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		if (target == null) {
			return;
		}
		Hibernate.initialize(target);
		if (target instanceof Collection) {
			for (Object element : (Collection) target) {
				initializeLazy(element, paths);
			}
			return;
		}
		if (paths == null) {
			return;
		}
		for (Object path : paths) {
			if (path != null) {
				initializePath(target, path.toString());
			}
		}
	}

	private static void initializePath(Object bean, String path)
			throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		if (bean instanceof Databean) {
			Object[] associations;
			try {
				associations = ((Databean) bean).getLazyAssociation(path);
			} catch (NoSuchMethodException notRegistered) {
				initializeProperties(bean, path);
				return;
			}
			if (associations != null) {
				for (Object association : associations) {
					Hibernate.initialize(association);
				}
			}
		} else {
			initializeProperties(bean, path);
		}
	}

	private static void initializeProperties(Object bean, String path)
			throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		List<Object> owners = new ArrayList<Object>();
		owners.add(bean);
		for (String name : path.split("\\.")) {
			List<Object> values = new ArrayList<Object>();
			for (Object owner : owners) {
				Object value = PropertyUtils.getProperty(owner, name);
				if (value == null) {
					continue;
				}
				Hibernate.initialize(value);
				if (value instanceof Collection) {
					values.addAll((Collection) value);
				} else if (value instanceof Map) {
					values.addAll(((Map) value).values());
				} else {
					values.add(value);
				}
			}
			owners = values;
		}
	}
}
