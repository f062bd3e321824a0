/*
 * Decides which actions a user role may start, using a fixed table built on first use.
 * canRoleInitiateAction fills CURRENT_ACCOUNT lazily from one builder method per role, then looks
 * up the role and the action in turn. Each builder returns a map from every ACTION_ constant to a
 * Boolean. isRoleIAlertAdmin does not use the table; it scans an accounts array for the
 * administrator role name.
 */
package com.melvenia.iAlert.userSettings;

import com.melvenia.charilaolaliotis.iAlert.MainActivity;

import java.util.HashMap;

public class RoleActions {

    /**
     * Role names serve as CURRENT_ACCOUNT keys, and the administrator name is also compared with
     * account.role. A value must match the role text exactly, including case and spaces, so
     * changing one changes which users it covers.
     */
    public final static String ACCOUNT_ADMIN_ROLE = "Account Admin";
    public final static String PLANT_ADMIN_ROLE = "Plant Admin";
    public final static String WRITE_ROLE = "Standard User";
    public final static String READ_ROLE = "Read Only";
    public final static String BASIC_ROLE = "Basic";
    public final static String ASSET_ANALYSIS_ADMIN_ROLE = "Asset Analysis Admin";
    public final static String I_ALERT_ADMIN_ROLE = "Administrator";

    // ROLE ACTIONS
    public static final String ACTION_REGISTRATION = "Registration";
    /**
     * Adding an action means adding a put for it in all seven builders. canRoleInitiateAction
     * unboxes the Boolean it looks up, and a missing key gives null.
     */
    public static final String ACTION_CLAIM_OWNERSHIP = "Claim Ownership";
    public static final String ACTION_CREATE_EDIT_ASSET = "Create Edit Asset";
    public static final String ACTION_EDIT_SENSOR_PROPERTIES = "Edit Sensor Properties";
    public static final String ACTION_EDIT_ASSET_SENSOR_PROPERTIES = "Edit Asset Sensor Properties";
    public static final String ACTION_EDIT_HIERARCHY = "Edit Hierarchy";
    public static final String ACTION_TRANSFER_ASSET = "Transfer Asset";
    public static final String ACTION_REPLACE_OLD_SENSOR = "Replace Old Sensor";
    public static final String ACTION_CREATE_ROUTE = "Create Route";
    public static final String ACTION_DO_ROUTE = "Do Route";

    /**
     * Maps role name to a map of action name to allowed. It stays null until the first
     * canRoleInitiateAction call builds it, and nothing here resets it afterwards.
     */
    private static HashMap<String, HashMap<String, Boolean>> CURRENT_ACCOUNT;

    /**
     * Returns true as soon as any account's role equals the administrator role. A null array, an
     * empty array, or accounts whose role is null all give false. For example, roles ["Read Only",
     * "Administrator"] return true on the second element.
     */
    public static boolean isRoleIAlertAdmin(MainActivity.Accounts[] accounts) {
        if (accounts != null) {
            for (MainActivity.Accounts account: accounts) {
                if(account.role!=null && account.role.equals(I_ALERT_ADMIN_ROLE)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The answer comes from the table alone. For example, ("Standard User", "Transfer Asset")
     * finds the standard user map and returns false, while ("Read Only", "Do Route") returns true.
     */
    public static boolean canRoleInitiateAction(String role, String action) {
        // Builds the table on first use, so callers need no setup step beforehand.
        if(CURRENT_ACCOUNT == null) {
            initializeCurrentAccountRoles();
        }

        // An unknown role, including null, is not a key and falls to the false branch, so an
        // unrecognised role is denied every action.
        if (CURRENT_ACCOUNT.containsKey(role)) {
            // The inner Boolean is unboxed on return. An action string absent from the role's map
            // yields null here, and unboxing null throws NullPointerException, so action must be
            // one of the ACTION_ constants.
            return CURRENT_ACCOUNT.get(role).get(action);
        } else {
            return false;
        }

    }


    /**
     * Registers one action map per role name, seven in all. Each map is built fresh by its own
     * method, so no two roles share a map. A role left out here would be denied everything by
     * canRoleInitiateAction.
     */
    private static void initializeCurrentAccountRoles() {
        int accountsSize = 6;
        CURRENT_ACCOUNT = new HashMap<>(accountsSize);
        CURRENT_ACCOUNT.put(BASIC_ROLE, getBasicAccountCurrentActions());
        CURRENT_ACCOUNT.put(READ_ROLE, getReadOnlyAccountCurrentActions());
        CURRENT_ACCOUNT.put(WRITE_ROLE, getStandardUserAccountCurrentActions());
        CURRENT_ACCOUNT.put(PLANT_ADMIN_ROLE, getPlantAdminAccountCurrentActions());
        CURRENT_ACCOUNT.put(ACCOUNT_ADMIN_ROLE, getAccountAdminAccountCurrentActions());
        CURRENT_ACCOUNT.put(ASSET_ANALYSIS_ADMIN_ROLE, getAssetAnalysisAdminAccountCurrentActions());
        CURRENT_ACCOUNT.put(I_ALERT_ADMIN_ROLE, getIAlertAdminAccountCurrentActions());
    }


    /**
     * Basic grants all ten actions, just as the four admin roles below do.
     */
    private static HashMap<String, Boolean> getBasicAccountCurrentActions() {
        HashMap<String, Boolean> basicActions = new HashMap<>();
        basicActions.put(ACTION_REGISTRATION, true);
        basicActions.put(ACTION_CLAIM_OWNERSHIP, true);
        basicActions.put(ACTION_CREATE_EDIT_ASSET, true);
        basicActions.put(ACTION_EDIT_SENSOR_PROPERTIES, true);
        basicActions.put(ACTION_EDIT_ASSET_SENSOR_PROPERTIES, true);
        basicActions.put(ACTION_EDIT_HIERARCHY, true);
        basicActions.put(ACTION_TRANSFER_ASSET, true);
        basicActions.put(ACTION_REPLACE_OLD_SENSOR, true);
        basicActions.put(ACTION_CREATE_ROUTE, true);
        basicActions.put(ACTION_DO_ROUTE, true);
        return basicActions;
    }

    /**
     * Read Only denies every action except Do Route.
     */
    private static HashMap<String, Boolean> getReadOnlyAccountCurrentActions() {
        HashMap<String, Boolean> readonlyActions = new HashMap<>();
        readonlyActions.put(ACTION_REGISTRATION, false);
        readonlyActions.put(ACTION_CLAIM_OWNERSHIP, false);
        readonlyActions.put(ACTION_CREATE_EDIT_ASSET, false);
        readonlyActions.put(ACTION_EDIT_SENSOR_PROPERTIES, false);
        readonlyActions.put(ACTION_EDIT_ASSET_SENSOR_PROPERTIES, false);
        readonlyActions.put(ACTION_EDIT_HIERARCHY, false);
        readonlyActions.put(ACTION_TRANSFER_ASSET, false);
        readonlyActions.put(ACTION_REPLACE_OLD_SENSOR, false);
        readonlyActions.put(ACTION_CREATE_ROUTE, false);
        // This is the only action left true for read-only users.
        readonlyActions.put(ACTION_DO_ROUTE, true);
        return readonlyActions;
    }

    /**
     * Standard User grants every action except Edit Hierarchy and Transfer Asset, which are set
     * false below.
     */
    private static HashMap<String, Boolean> getStandardUserAccountCurrentActions() {
        HashMap<String, Boolean> standardUserActions = new HashMap<>();
        standardUserActions.put(ACTION_REGISTRATION, true);
        standardUserActions.put(ACTION_CLAIM_OWNERSHIP, true);
        standardUserActions.put(ACTION_CREATE_EDIT_ASSET, true);
        standardUserActions.put(ACTION_EDIT_SENSOR_PROPERTIES, true);
        standardUserActions.put(ACTION_EDIT_ASSET_SENSOR_PROPERTIES, true);
        standardUserActions.put(ACTION_EDIT_HIERARCHY, false);
        standardUserActions.put(ACTION_TRANSFER_ASSET, false);
        standardUserActions.put(ACTION_REPLACE_OLD_SENSOR, true);
        standardUserActions.put(ACTION_CREATE_ROUTE, true);
        standardUserActions.put(ACTION_DO_ROUTE, true);
        return standardUserActions;
    }

    /**
     * Plant Admin grants all ten actions.
     */
    private static HashMap<String, Boolean> getPlantAdminAccountCurrentActions() {
        HashMap<String, Boolean> plantAdminActions = new HashMap<>();
        plantAdminActions.put(ACTION_REGISTRATION, true);
        plantAdminActions.put(ACTION_CLAIM_OWNERSHIP, true);
        plantAdminActions.put(ACTION_CREATE_EDIT_ASSET, true);
        plantAdminActions.put(ACTION_EDIT_SENSOR_PROPERTIES, true);
        plantAdminActions.put(ACTION_EDIT_ASSET_SENSOR_PROPERTIES, true);
        plantAdminActions.put(ACTION_EDIT_HIERARCHY, true);
        plantAdminActions.put(ACTION_TRANSFER_ASSET, true);
        plantAdminActions.put(ACTION_REPLACE_OLD_SENSOR, true);
        plantAdminActions.put(ACTION_CREATE_ROUTE, true);
        plantAdminActions.put(ACTION_DO_ROUTE, true);
        return plantAdminActions;
    }

    /**
     * Account Admin grants all ten actions.
     */
    private static HashMap<String, Boolean> getAccountAdminAccountCurrentActions() {
        HashMap<String, Boolean> accountAdminActions = new HashMap<>();
        accountAdminActions.put(ACTION_REGISTRATION, true);
        accountAdminActions.put(ACTION_CLAIM_OWNERSHIP, true);
        accountAdminActions.put(ACTION_CREATE_EDIT_ASSET, true);
        accountAdminActions.put(ACTION_EDIT_SENSOR_PROPERTIES, true);
        accountAdminActions.put(ACTION_EDIT_ASSET_SENSOR_PROPERTIES, true);
        accountAdminActions.put(ACTION_EDIT_HIERARCHY, true);
        accountAdminActions.put(ACTION_TRANSFER_ASSET, true);
        accountAdminActions.put(ACTION_REPLACE_OLD_SENSOR, true);
        accountAdminActions.put(ACTION_CREATE_ROUTE, true);
        accountAdminActions.put(ACTION_DO_ROUTE, true);
        return accountAdminActions;
    }


    /**
     * Asset Analysis Admin grants all ten actions.
     */
    private static HashMap<String, Boolean> getAssetAnalysisAdminAccountCurrentActions() {
        HashMap<String, Boolean> assetAnalysisAdminActions = new HashMap<>();
        assetAnalysisAdminActions.put(ACTION_REGISTRATION, true);
        assetAnalysisAdminActions.put(ACTION_CLAIM_OWNERSHIP, true);
        assetAnalysisAdminActions.put(ACTION_CREATE_EDIT_ASSET, true);
        assetAnalysisAdminActions.put(ACTION_EDIT_SENSOR_PROPERTIES, true);
        assetAnalysisAdminActions.put(ACTION_EDIT_ASSET_SENSOR_PROPERTIES, true);
        assetAnalysisAdminActions.put(ACTION_EDIT_HIERARCHY, true);
        assetAnalysisAdminActions.put(ACTION_TRANSFER_ASSET, true);
        assetAnalysisAdminActions.put(ACTION_REPLACE_OLD_SENSOR, true);
        assetAnalysisAdminActions.put(ACTION_CREATE_ROUTE, true);
        assetAnalysisAdminActions.put(ACTION_DO_ROUTE, true);
        return assetAnalysisAdminActions;
    }


    /**
     * Administrator, the role that isRoleIAlertAdmin checks for, also grants all ten actions here.
     */
    private static HashMap<String, Boolean> getIAlertAdminAccountCurrentActions() {
        HashMap<String, Boolean> iAlertAdminActions = new HashMap<>();
        iAlertAdminActions.put(ACTION_REGISTRATION, true);
        iAlertAdminActions.put(ACTION_CLAIM_OWNERSHIP, true);
        iAlertAdminActions.put(ACTION_CREATE_EDIT_ASSET, true);
        iAlertAdminActions.put(ACTION_EDIT_SENSOR_PROPERTIES, true);
        iAlertAdminActions.put(ACTION_EDIT_ASSET_SENSOR_PROPERTIES, true);
        iAlertAdminActions.put(ACTION_EDIT_HIERARCHY, true);
        iAlertAdminActions.put(ACTION_TRANSFER_ASSET, true);
        iAlertAdminActions.put(ACTION_REPLACE_OLD_SENSOR, true);
        iAlertAdminActions.put(ACTION_CREATE_ROUTE, true);
        iAlertAdminActions.put(ACTION_DO_ROUTE, true);
        return iAlertAdminActions;
    }
}
