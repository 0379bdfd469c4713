/*
 * Names type tags; TypeUtils.getType maps a [type] suffix onto several of them and
 * TypeUtils.convert dispatches on those.
 */
package biz.raldanix.util;

/**
 * Type Tokens
 */
public abstract class TypeTokens {
	
	public static final String
		STRING			="string",
		STRING_UPPERCASE="string-uppercase",
		DATE			="date",
		INTEGER			="integer",
		DOUBLE			="double",
		BOOLEAN			="boolean",
		FLOAT			="float",
		LONG			="long",
		BYTE			="byte",
		OBJECT			="object",
		SERIALIZABLE	="serializable",
		FREQUENCY		="frequency",
		MONEY			="money",
		STRING_LIST		="string-list",
		LONG_LIST		="long-list",
		DOUBLE_LIST		="double-list",		
		STRING_ARRAY	="string-array",
		LONG_ARRAY		="long-array",
		DOUBLE_ARRAY	="double-array";
	
	// simple type checking validation 
	public static boolean isList(String candidate) { return candidate.endsWith("-list"); }
	/**
	 * Only the suffix is checked, so "foo-array" counts too; a null candidate throws
	 * NullPointerException, as in isList.
	 */
	public static boolean isArray(String candidate) { return candidate.endsWith("-array"); }
}
