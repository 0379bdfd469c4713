/*
 * Holds constants shared across the program: short action and state words, scope names, attribute
 * and configuration key names, dotted message keys, and plain exception messages. The class has
 * only static fields and no methods, so it acts solely through the values other code reads.
 * Several constants share a value, such as ERROR_EXIST and ERROR_EXIST_KEY, or DATA_RECORD_ and
 * DATA_ACCESS_DENIED, so code comparing by value cannot tell those apart.
 */
package biz.raldanix.util;

/**
 * Shared string constants and keys.
 */

public final class Tokens {

	/**
	 * EMPTY_KEY is static but not final, so any code can reassign it and every later reader sees
	 * the new value; not being a constant expression, it also cannot serve as a switch case label.
	 */
	public static int EMPTY_KEY = -1;
	/**
	 * PARAM_ANY and PARAM_EQUALS are likewise reassignable; PARAM_EQUALS includes a space before
	 * and after the equals sign.
	 */
	public static String PARAM_ANY = "*",		
			PARAM_EQUALS = " = ";
	/**
	 * Final String fields set from literals are compile-time constants, so classes using them
	 * embed the value when compiled and must be recompiled after a value here changes.
	 */
	public static final String 			 			
		RESULT_KEY			= "RESULT",
		ABSTRACT_EXCEPTION	= "Required method not implemented.",
		INVALID_SCOPE		= " invalid scope.";
	
	// defaults
	public static final String
		DEFAULT = "default";

	// operation state
	public static final String
		CANCEL		= "cancel",
		START		= "start",
		CONTINUE	= "continue",		
		DONE		= "done",
		EMPTY		= "empty",
		ERROR		= "error",
		EXIT		= "exit",
		FORWARD		= "forward",
		MENU		= "menu",
		NEXT		= "next",
		PREVIOUS	= "previous";
	
	// scopes
	public static final String
		TOKEN		= "token",
		WELCOME		= "welcome",
		HOME		= "home",
		ENTER		= "enter",
		RESULT		= "result",
		REQUEST		= "request",
		SESSION		= "session",
		PATH		= "path";
	
	// status handling
	public static final String
		OK			= "ok",
		LOGON		= "logon",
		LOGOFF		= "logoff",
		SUCCESS		= "success",
		FAILURE		= "failure",
		EDIT		= "edit",
		SELECT		= "select",
		DISPLAY		= "display",
		SEARCH		= "search",
		DISPLAY_SEARCH = "display search",
		ACCESS_DENIED = "access_denied",
		SEAL		= "seal",
		SEAL_ARRIVAL = "seal arrival",
		UNSEAL		= "unseal",
		UNSEAL_ARRIVAL = "unseal arrival",
		ESTIMATE	= "estimate",
		POST		= "post",
		REPORT		= "report",
		RUN_REPORT	= "run report",
		DELETE		= "delete",
		UPDATE		= "update",
		INCINERATE 	= "incinerate",
		CONCLUDE	= "conclude",
		UNDO_CONCLUDE = "undo conclude",
		DISPLAY_UNVALIDATED = "unvalidated",
		DISPLAY_UNVALIDATED_ACTION = "unvalidatedAction",
		BROWSE = "browse",
		BROWSE_ACTION = "browseAction",
		PREVIEWED = "previewed",
		PREVIEWED_ACTION = "previewedAction",
		CHANGE_PASSWORD_DIALOG = "changePasswordDialog",
		LAST_ACTION_TAG = "inSys_last_action";
	
	/**
	 * Each value here, not the constant's name, is the key string; renaming a constant is
	 * harmless, but editing a value changes the key for every user of that constant.
	 */
	public static final String 
		SIGNER_AUTHORITY_KEY = "signerAthority",
		GLOBAL_PREFERENCES_KEY = "globalPreferences",
		DAO_PROXY_KEY			= "DAOProxy_Key",
		LIST_KEY_SUFFIX			= "_CollectionKey",
		APPLICATION_CONFIG_KEY 	= "configDynaBean",
		REAL_PATH_KEY			= "contextRealPath",
		DAO_IMPL_NAME_KEY		= "daoImplementorClassName",
		DAO_DATASOURCE_KEY		= "daoDatasourceName",
		GUI_RESOURCES_KEY		= "GUIResources",
		RULE_DEFINITIONS_KEY	= "ruleDefinitions",
		DAO_SERVICES_DEFINITIONS_KEY = "dao-services";
	
	// errors
	public static final String
		ERROR_MAX_LENGTH_EXCEEDED 	= "error.upload.maxLengthExceeded",
		ERROR_GENERAL 				= "error.general",
		ERROR_DETAIL 				= "error.detail",
		ERROR_EXIST 				= "error.exists.message",		
		ERROR_EXIST_KEY				= "error.exists.message",
		STATUS_MESSAGES_KEY			= "statusMessages",
		FORM_ERROR_KEY				= "formError",		
		ERROR_TRANSACTION_TOKEN 	= "error.transaction.token",
		HELPER_ACCESS_ERROR			= "data.access.error";

	// messages
	public static final String
		DATA_ACCESS_DENIED 			= "data.access.denied",
		DATA_ACCESS_ERROR 			= "data.access.error",
		DATA_ACCESS_EMPTY			= "data.access.empty",
		DATA_RECORD_INSERTED		= "data.record.inserted",
		DATA_RECORD_UPDATED			= "data.record.updated",
		DATA_RECORD_DELETED			= "data.record.deleted",
		DATA_RECORD_RESTORED		= "data.record.restored",
		DATA_RECORD_ 				= "data.access.denied",
		DATA_TRANSFER_ERROR			= "data.transfer.error",
		PROCESS_MISSING_PARAMETER 	= "process.missing.parameter";
	// misc
	public static final String	
		TEXT_PLAIN			= "text/plain";
	
	// errors
	public static final String
		ALLOCATE_KEY_EXCEPTION 		= "Unable to allocate key.",				
		STORE_EXCEPTION 			= "Unable to insert or update record.",
		SELECT_EXCEPTION 			= "Unable to retrieve record.",
		INSERT_EXCEPTION 			= "Unable to insert record.",
		UPDATE_EXCEPTION 			= "Unable to update record.",
		NOT_IMPLEMENTED_EXCEPTION 	= "Method not implemented.",
		INVALID_QUERY_EXCEPTION		= "Query not processed; are parameters valid?",
		DATA_ACCESS_EXCEPTION		= "Unable to access data.";
	
}
