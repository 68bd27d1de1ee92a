/*
 * Maps launcher message keys to localized text held in the resource bundle family
 * se.elnolia.security.launcher.util.LauncherStrings. The public constants are the lookup keys, and
 * callers pass one to getString. That method loads the bundle on its first successful call and
 * reuses it for every later lookup. No setup call is needed beforehand, and the language is fixed
 * by whatever the default locale was at that first load.
 */
package se.elnolia.security.launcher.util;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * This class acts as an interface to the localized strings in the properties
 * file <code>se.elnolia.security.launcher.util.LauncherStrings_xx.properties</code>.
 */
public class Localizer {

    /**
     * Cached bundle shared by all callers. It is null until the first successful load and never
     * reset afterwards, so changing the default locale later does not change the language that
     * getString returns.
     */
    private static ResourceBundle resource = null;

    /** "downloading" */
    public static final String DOWNLOADING = "downloading";

    /** "updating" */
    public static final String UPDATING = "updating";

    /** "starting" */
    public static final String STARTING = "starting";

    /** "complete" */
    public static final String COMPLETE = "complete";

    /** "download_failed" */
    public static final String DOWNLOAD_FAILED = "download_failed";

    /** "verifying" */
    public static final String VERIFYING = "verifying";

    /** "verify_failed" */
    public static final String VERIFY_FAILED = "verify_failed";

    /** "ok" */
    public static final String OK = "ok";

    /** "error" */
    public static final String ERROR = "error";

    /** "connecting" */
    public static final String CONNECTING = "connecting";

    /** "failed" */
    public static final String FAILED = "failed";

    /** "completed" */
    public static final String COMPLETED = "completed";

    /** "exit" */
    public static final String EXIT = "exit";

    // Text definitions
    /** "neaddress" */
    public static final String NEADDRESS = "neaddress";

    /** "bookmark" */
    public static final String BOOKMARK = "bookmark";

    /** "connect" */
    public static final String CONNECT = "connect";

    /** "remove" */
    public static final String REMOVE = "remove";

    /** "supply_ne" */
    public static final String SUPPLY_NE = "supply_ne";

    /** "supply_bm" */
    public static final String SUPPLY_BM = "supply_bm";

    /** "exc_dialog_title" */
    public static final String EXC_DIALOG_TITLE = "exc_dialog_title";

    /** "download" */
    public static final String DOWNLOAD = "download";

    /** "verification" */
    public static final String VERIFICATION = "verification";

    /** "exc_dialog1" */
    public static final String EXC_DIALOG1 = "exc_dialog1";

    /** "exc_dialog2" */
    public static final String EXC_DIALOG2 = "exc_dialog2";

    /** "exc_dialog3" */
    public static final String EXC_DIALOG3 = "exc_dialog3";

    /** "bookmark_mnemonic" */
    public static final String BOOKMARK_MNEMONIC = "bookmark_mnemonic";

    /** "add_mnemonic" */
    public static final String ADD_MNEMONIC = "add_mnemonic";

    /** "remove_mnemonic" */
    public static final String REMOVE_MNEMONIC = "remove_mnemonic";

    /** "connect_mnemonic" */
    public static final String CONNECT_MNEMONIC = "connect_mnemonic";

    /** "exit_mnemonic" */
    public static final String EXIT_MNEMONIC = "exit_mnemonic";

    /** "fetch_appl_config" */
    public static final String FETCHING_APPL_CONFIG = "fetch_appl_config";

    /** "address_tooltip" */
    public static final String ADDRESS_FIELD_TOOLTIP = "address_tooltip";

    /** "name_tooltip" */
    public static final String NAME_FIELD_TOOLTIP = "name_tooltip";

    /** "comment_tooltip" */
    public static final String COMMENT_FIELD_TOOLTIP = "comment_tooltip";

    /** "exit_tooltip" */
    public static final String EXIT_BUTTON_TOOLTIP = "exit_tooltip";

    /** "connect_tooltip" */
    public static final String CONNECT_BUTTON_TOOLTIP = "connect_tooltip";

    /** "add_tooltip" */
    public static final String ADD_BUTTON_TOOLTIP = "add_tooltip";

    /** "remove_tooltip" */
    public static final String REMOVE_BUTTON_TOOLTIP = "remove_tooltip";

    /** "comment" */
    public static final String COMMENT = "comment";

    /** "name" */
    public static final String NAME = "name";

    /** "address" */
    public static final String ADDRESS = "address";

    /** "add" */
    public static final String ADD = "add";

    /** "favorites" */
    public static final String FAVORITES = "favorites";

    /** "allnodes" */
    public static final String ALLNODES = "allnodes";

    /** "search" */
    public static final String SEARCH = "search";

    /** "launcher_rev_mismatch" */
    public static final String LAUNCHER_REV_MISMATCH = "launcher_rev_mismatch";

    /** "appl_cfg_change" */
    public static final String APPL_CFG_CHANGE = "appl_cfg_change";

    /** "required" */
    public static final String REQUIRED = "required";

    /** "found" */
    public static final String FOUND = "found";

    /**
     * The keys below carry no doc comment. Pass the constant rather than a spelled-out name, since
     * the stored string can differ from the constant's name: for example RESTART_APPS looks up
     * restart_msg, not restart_apps.
     */
    public static final String RESTART_APPS = "restart_msg";

    /**
     * INVALID_NE_ADDRESS maps to inv_ne_address, while INVALID_ADDRESS further down is a separate
     * key, invalid_address, so the two look up different bundle entries.
     */
    public static final String INVALID_NE_ADDRESS = "inv_ne_address";

    public static final String TRY_AGAIN = "try_again";

    /**
     * This constant looks up the shortened key could_not_conn, so a properties file must spell the
     * key that way for the lookup to succeed.
     */
    public static final String COULD_NOT_CONNECT = "could_not_conn";

    public static final String TO_NODE = "to_node";

    /**
     * The stored key is the abbreviation to_dwnl, so a bundle entry named to_download would not be
     * found through this constant.
     */
    public static final String TO_DOWNLOAD = "to_dwnl";

    public static final String MISSING_PATH = "missing_path";
    
    public static final String MISSING_PATH_TO_APP = "missing_path_to_app";

    public static final String INSTANTIATION_FAILURE = "instantiation_failure";

    public static final String CONFIGURATION_EXCEPTION = "configuration_exception";

    public static final String COULD_NOT_PREPARE_SECURITY = "could_not_prepare_security";

    public static final String DOWNLOAD_FROM_ILL_URL = "download_from_ill_url";

    public static final String COULD_NOT_GET_FILE = "could_not_get_file";

    public static final String FILE_NOT_FOUND = "file_not_found";

    public static final String COULD_NOT_CREATE_TEMPF = "could_not_create_tempf";

    public static final String DOWNLOADED_FILE = "downloaded_file";

    public static final String HAS_MISMATCHING_ATTRIBUTES = "has_mismatching_attributes";

    public static final String COULD_NOT_STORE_FILE = "could_not_store_file";

    /**
     * The name and the key word order differ: NOT_FOUND_ALL_FILES resolves to
     * could_not_find_files, and the common-files variant below follows the same pattern.
     */
    public static final String NOT_FOUND_ALL_FILES = "could_not_find_files";

    public static final String NOT_FOUND_ALL_COMMON_FILES = "could_not_find_common_files";

    public static final String UNEXPECTED_EXCEPTION = "unexpected_exception";

    public static final String DOWNLOADED_LAUNCHER_MISMATCH = "downloaded_launcher_mismatch";

    public static final String INVALID_CONF_PATH = "invalid_conf_path";

    public static final String CLASS_LOADING_EXCEPTION = "class_loading_exception";

    public static final String MAY_NOT_BE_CALLED = "may_not_be_called";

    public static final String WHEN_NO_APPL = "when_no_appl";

    public static final String APPLICATION_CANNOT_START = "application_cannot_start";

    /**
     * revision_mismatch is a different key from launcher_rev_mismatch and
     * downloaded_launcher_mismatch, so each of the three needs its own bundle entry.
     */
    public static final String REVISION_MISMATCH = "revision_mismatch";

    public static final String SECURITY_SETUP_ERROR = "security_setup_error";

    public static final String MISSING = "missing";

    public static final String CACHE_ERROR = "cache_error";

    public static final String INVALID_ADDRESS = "invalid_address";

    public static final String LAUNCHER_EXCEPTION = "launcher_exception";

    public static final String WRONG_URL = "wrong_url";

    /**
     * verification_failure and verify_failed (VERIFY_FAILED) are distinct keys that resolve
     * independently.
     */
    public static final String VERIFICATION_FAILURE = "verification_failure";

    /** "fetching_credentials" */
    public static final String FETCHING_CREDS = "fetching_credentials";

    /** "logging_in" */
    public static final String LOGGING_IN = "logging_in";

    /** "creds_fetching" */
    public static final String CREDS_FETCHING = "creds_fetching";

    /** "logged_in" */
    public static final String LOGGED_IN = "logged_in";

    /** "login_success" */
    public static final String LOGIN_SUCCESS = "login_success";

    /**
     * Loads the resource bundle with the correct Locale (using default Locale
     * setting) or non-localized English (US) properties file.
     */
    public static String getString(String key) {
        // The bundle is fetched only while the field is still null, so the load cost is paid once
        // and later calls go straight to the cached bundle.
        if (resource == null) {
            try {
                // Loads the bundle for the JVM default locale. ResourceBundle's own fallback chain
                // can settle on the base LauncherStrings file when no locale-specific file exists,
                // so the call throws MissingResourceException only when no candidate is found.
                resource = ResourceBundle.getBundle("se.elnolia.security.launcher.util.LauncherStrings");
            } catch (MissingResourceException mre) {
                // Retries with Locale.US. This call is outside any try, so if it also fails the
                // MissingResourceException reaches the caller and resource stays null, and the
                // next call attempts the load again.
                resource = ResourceBundle.getBundle("se.elnolia.security.launcher.util.LauncherStrings", Locale.US);
            } 
        } 
        // An unknown key makes ResourceBundle.getString throw MissingResourceException, and a null
        // key throws NullPointerException. Neither is caught here, so callers see the exception
        // instead of a default string.
        return resource.getString(key);
    }

} // end class Localizer
