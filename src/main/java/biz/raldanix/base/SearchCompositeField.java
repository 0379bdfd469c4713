package biz.raldanix.base;

import biz.raldanix.exceptions.IsManException;

import java.util.Map;

/**
 * Hook that folds related elements, passed by string key, into the criteria.
 */
public interface SearchCompositeField {

	/**
	 * Composite Fields.
	 *
	 * @param composites
	 * @param currentElement
	 * @param criteria
	 * @throws IsManException
	 */
	public void compose(Map<String, SearchElement> composites, SearchElement currentElement, SearchCriteria criteria) throws IsManException;
}
