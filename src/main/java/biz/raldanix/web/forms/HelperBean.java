/*
 * Contract for a helper that fills a Databean from a string value.
 */
package biz.raldanix.web.forms;

import biz.raldanix.base.Databean;

public interface HelperBean {

  Long getParentKey();

  String getDescription();

  boolean isEmpty();

  boolean fill(Databean bean, String value) throws Exception;

}
