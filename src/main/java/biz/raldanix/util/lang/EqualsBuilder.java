package biz.raldanix.util.lang;

/**
 * commons-lang's EqualsBuilder, reflectionEquals included.
 */
public class EqualsBuilder extends org.apache.commons.lang.builder.EqualsBuilder {
}
