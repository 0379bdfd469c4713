package biz.raldanix.util.lang;

/**
 * commons-lang's HashCodeBuilder, reflectionHashCode included.
 */
public class HashCodeBuilder extends org.apache.commons.lang.builder.HashCodeBuilder {
}
