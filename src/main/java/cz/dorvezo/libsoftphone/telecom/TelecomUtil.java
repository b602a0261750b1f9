/*
 * Routes the library's telecom work through one version-specific helper chosen at class load:
 * Api23 supplies inert defaults, Api28 answers from TelecomManager lookups and permission checks,
 * and Api29 changes only the emergency-number test. Static wrappers forward to that helper, while
 * registration, external-call detection, dialer hand-off and URI rewriting call TelecomManager,
 * TelephonyManager or PackageManager directly. The call integration mode is read from
 * Instance.preferences on each call and decides two things: which account lookup applies, and
 * which in-call query counts as an external call. The lookups search accounts already known to
 * TelecomManager, such as one registered through registerCallingAccount.
 */
package cz.dorvezo.libsoftphone.telecom;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telecom.Conferenceable;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.RequiresPermission;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;
import cz.dorvezo.libsoftphone.internal.OEMUtil;

import java.util.List;

/**
 * Utility wrappers for methods defined in {@link TelecomManager}.
 * Do NOT access {@link TelecomManager} directly, use these wrappers instead.
 **/
public class TelecomUtil {
    private static final Log LOG = new Log(TelecomUtil.class);
    /**
     * Picked once by SDK level: 29 and above gets Api29, 28 gets Api28, and anything lower gets
     * Api23, so on older devices most delegated lookups return null or false. Because the field is
     * static and final, the choice holds for the life of the process.
     */
    private static final Api23 API = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? new Api29() : (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? new Api28() : new Api23()));


    /**
     * Determines which phone account applies for the configured call integration mode.
     *
     * @return This will only return non-null for API levels 28 and above.
     */
    public static PhoneAccountHandle findApplicablePhoneAccountHandle() {
        // The mode is read on every call, so a changed preference applies to the next lookup. Any
        // value other than the two matched strings, including null, yields null, and the
        // constant-first equals keeps a null mode from throwing.
        String integrationMode = Instance.preferences.callIntegrationMode.get();
        if ("bestEffort".equals(integrationMode)) {
            return findSelfManagedPhoneAccountHandle();
        }
        else if ("managed".equals(integrationMode)) {
            return findSystemManagedPhoneAccountHandle();
        }
        return null;
    }

    /**
     * Both finders delegate to API and return null below API 28, without READ_PHONE_STATE, or when
     * no account of this app's package is found.
     */
    public static PhoneAccountHandle findSelfManagedPhoneAccountHandle() {
        return API.findSelfManagedPhoneAccountHandle();
    }

    public static PhoneAccountHandle findSystemManagedPhoneAccountHandle() {
        return API.findSystemManagedPhoneAccountHandle();
    }

    /**
     * Connection and Conference share no setDisconnected supertype, so the instanceof checks pick
     * the right cast. Any other Conferenceable is left untouched, and the reason is wrapped as a
     * DisconnectCause code.
     */
    private static void setDisconnected(@NonNull Conferenceable connection, int reason) {
        //@formatter:off
        if (connection instanceof android.telecom.Connection) {
            ((android.telecom.Connection) connection).setDisconnected(new DisconnectCause(reason));
        } else if (connection instanceof android.telecom.Conference) {
            ((android.telecom.Conference) connection).setDisconnected(new DisconnectCause(reason));
        }
        //@formatter:on
    }

    /**
     * Creates a conference object bound to the applicable phone account handle for our app.
     *
     * @see #findApplicablePhoneAccountHandle()
     */
    public static Conference newConference(String transportId) {
        // The handle passed on may be null when the mode matches neither string or no matching
        // account exists.
        return new Conference(findApplicablePhoneAccountHandle(), transportId);
    }

    /**
     * Moves calls to a new transport / conference.
     */
    protected static void moveCalls(@NonNull String sourceTransportId, @NonNull String destinationTransportId) {
        // Calls of the source transport are moved one at a time, and a failed move is only logged
        // before the loop continues, so some calls can stay on the source while others move.
        for (CallEvent call : Instance.Calls.Conferences.getCalls(sourceTransportId)) {
            if (!Instance.Calls.Conferences.move(call, destinationTransportId)) {
                LOG.debug("Could not move call");
            }
        }
    }

    /**
     * Below API 28 this is false; from 28 it depends on whether the handle is self-managed and, if
     * so, on MANAGE_OWN_CALLS.
     */
    protected static boolean canAddIncomingCallWithHandle(@Nullable PhoneAccountHandle accountHandle) {
        return API.canAddIncomingCallWithHandle(accountHandle);
    }

    /**
     * Below API 28 this is false because Api23's permission hook returns false; from 28 it is true
     * with CALL_PHONE, or for a self-managed handle with MANAGE_OWN_CALLS.
     */
    protected static boolean canPlaceCallWithHandle(@Nullable PhoneAccountHandle accountHandle) {
        return API.canPlaceCallWithHandle(accountHandle);
    }

    protected static boolean isSelfManaged(@Nullable PhoneAccountHandle accountHandle) {
        return API.isSelfManaged(accountHandle);
    }

    /**
     * The explicit component names the platform telecom package's account-enable settings screen,
     * so the intent resolves only on devices that ship that activity.
     */
    public static Intent getCallingAccountListScreenIntent() {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(
                "com.android.server.telecom",
                "com.android.server.telecom.settings.EnableAccountPreferenceActivity"));
        return intent;
    }


    /**
     * Register this application with Android's telecom subsystem.
     *
     * @param accountLabel  A user-friendly name of this account
     * @param userName      a login name, used as the account handle id
     * @param icon          the account icon
     * @param componentName the connection service component
     * @param selfManaged   whether to register a self-managed account (API 26+)
     */
    @SuppressLint("NewApi")// Will not be executed for older versions
    public static void registerCallingAccount(
            String accountLabel,
            String userName,
            Icon icon,
            ComponentName componentName,
            boolean selfManaged)
    {
        // Without a TelecomManager the method returns silently, so the caller gets no signal that
        // nothing was registered.
        TelecomManager telecomManager = AndroidUtil.getTelecomManager();
        if(telecomManager == null) {
            return;
        }

        // The handle id is the login name, so registering again with the same component and user
        // name updates that same account rather than adding another.
        final PhoneAccountHandle accountHandle = new PhoneAccountHandle(componentName, userName);
        PhoneAccount.Builder phBuilder = new PhoneAccount.Builder(accountHandle, accountLabel);
        phBuilder.setIcon(icon);

        int flags = 0;
        // Self-managed capability needs API 26 and an explicit request. Otherwise the account is a
        // plain call provider, including when selfManaged is requested on an older device. The two
        // flags are exclusive here: a self-managed account is not also a call provider.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && selfManaged) {
            flags = PhoneAccount.CAPABILITY_SELF_MANAGED;
        } else {
            flags = PhoneAccount.CAPABILITY_CALL_PROVIDER;
        }

        phBuilder.setCapabilities(flags);

        // Only the tel scheme is declared, which matches getCompatibleRemoteUserUri rewriting
        // remote URIs to tel.
        phBuilder.addSupportedUriScheme(PhoneAccount.SCHEME_TEL);
        final PhoneAccount account = phBuilder.build();
        telecomManager.registerPhoneAccount(account);

    }

    @Nullable
    public static List<PhoneAccountHandle> getAndroidPhoneAccountHandles() {
        // Null below API 28; from 28 it is the call-capable accounts filtered down to the platform
        // phone package.
        return API.getAndroidPhoneAccountHandles();
    }

    @Nullable
    public static CharSequence[] getAccountNamesForHandles(@NonNull PhoneAccountHandle[] accountHandles) {
        // Below API 28, or without a TelecomManager, the result is null; otherwise it holds one
        // label per handle in the same order.
        return API.getAccountNamesForHandles(accountHandles);
    }

    /**
     * Place a phone call with an Android account.
     *
     * @param number        The number to place a call to
     * @param accountHandle The Android account to use
     */
    public static void callWithAccount(@NonNull final Uri number, @Nullable final PhoneAccountHandle accountHandle) {
        // Does nothing below API 28; from 28 it places the call only when both the handle and a
        // TelecomManager are present.
        API.callWithAccount(number, accountHandle);
    }

    /**
     * @return true if an external call is detected
     * which is not managed by the telecom subsystem
     * and we have to prevent capturing the audio
     */
    public static boolean hasExternalCall() {
        // Without READ_PHONE_STATE, the telephony call state is used instead: any state other than
        // idle counts as an external call, and a missing TelephonyManager counts as no call.
        boolean noPhoneStatePermission = !AndroidUtil.checkPermission(Manifest.permission.READ_PHONE_STATE);
        if (noPhoneStatePermission) {
            final TelephonyManager telephonyManager = AndroidUtil.getTelephonyManager();
            return telephonyManager != null && telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
        }

        // The permission is held from here on, which the TelecomManager in-call queries below
        // need.
        final TelecomManager telecomManager = AndroidUtil.getTelecomManager();
        if (telecomManager == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // For API levels 23 and above, we can detect external calls that are managed
            // by the telecom subsystem.

            String integrationMode = Instance.preferences.callIntegrationMode.get();
            // In best-effort mode with self-managed integration enabled on API 26 and above: when
            // none of our calls is running, any call counts as external. Once ours is running,
            // only managed calls count, because isInManagedCall leaves self-managed calls out.
            if ("bestEffort".equals(integrationMode) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && AndroidUtil.isSelfManagedCallIntegrationEnabled()) {
                if (Instance.Calls.getNonTerminalCount() == 0) {
                    // Our call is not on
                    return telecomManager.isInCall();
                } else {
                    //Our call is on
                    return telecomManager.isInManagedCall();
                }
            } else if ("managed".equals(integrationMode) && AndroidUtil.isSystemManagedCallIntegrationEnabled() && Instance.Calls.getNonTerminalCount() != 0) {
                // In managed mode with our call running, our own call may be counted by the
                // generic isInCall below. The code only logs this and falls through.
                LOG.warning("External call detection may not work properly in managed call integration mode!");
            }
        }

        // By default, we have to resort to the generic, telecom-integration agnostic detection
        return telecomManager.isInCall();

    }

    /**
     * A null user gives null. Example: an original transport URI sip:1234 becomes tel:1234,
     * keeping the scheme-specific part and fragment and replacing only the scheme.
     */
    public static Uri getCompatibleRemoteUserUri(RemoteUser user) {
        if (user == null) {
            return null;
        }

        Uri uri = Uri.parse(user.getOriginalTransportUri());

        // replace the original scheme with tel scheme
        return Uri.fromParts(PhoneAccount.SCHEME_TEL, uri.getSchemeSpecificPart(), uri.getFragment());
    }

    /**
     * The whole URI string, scheme included, is what the version-specific check receives.
     */
    public static boolean isEmergencyNumber(@NonNull Uri uri) {
        return API.isEmergencyNumber(uri);
    }

    /**
     * Hands an emergency number over to the system dialer; does nothing for other numbers.
     */
    public static void performEmergencyCall(@NonNull Uri uri) {
        // Non-emergency numbers return early, so ordinary numbers never open the dialer from here.
        if (!isEmergencyNumber(uri)) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_DIAL);
        // NEW_TASK is needed because the application, not an activity, starts the intent;
        // NO_USER_ACTION keeps this launch from counting as user interaction.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        intent.setData(uri);
        // Pins the intent to the first system dialer found; when none is found the package is null
        // and any DIAL handler may resolve it.
        intent.setPackage(getSystemDialerAppPackageName());

        AndroidUtil.getApplication().startActivity(intent);
    }


    private static String getSystemDialerAppPackageName() {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        PackageManager packageManager = AndroidUtil.getContext().getPackageManager();
        List<ResolveInfo> apps = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        // first system app able to handle the dial intent
        String packageName = null;
        // Walks DIAL handlers in PackageManager's order and keeps the first whose application
        // carries FLAG_SYSTEM; entries without applicationInfo are skipped.
        for (ResolveInfo info : apps) {
            if (info.activityInfo.applicationInfo != null
                    && (info.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                packageName = info.activityInfo.applicationInfo.packageName;
                break;
            }
        }
        return packageName;
    }

    public static boolean canSupportCallIntegration() {
        // True only from API 28 and only when OEMUtil.considerCISupportNow() returns something
        // other than 1.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && OEMUtil.considerCISupportNow() != 1;
    }

    /**
     * Defaults for devices below API 28: no accounts, no self-managed handles and no placed calls,
     * and only the emergency check does real work. Subclasses override the pieces their API level
     * supports.
     */
    public static class Api23 {
        public PhoneAccountHandle findSystemManagedPhoneAccountHandle() {
            return null;
        }

        /**
         * Tries only the system-managed handle here; Api28 adds a self-managed fallback.
         */
        public PhoneAccountHandle findAnyPhoneAccountHandle() {
            return findSystemManagedPhoneAccountHandle();
        }

        public boolean isSelfManaged(PhoneAccountHandle accountHandle) {
            return false;
        }

        public PhoneAccountHandle findSelfManagedPhoneAccountHandle() {
            return null;
        }

        @Nullable
        @SuppressLint("NewApi") // Will not be executed for older versions
        protected List<PhoneAccountHandle> getAndroidPhoneAccountHandles() {
            return null;
        }

        @Nullable
        protected CharSequence[] getAccountNamesForHandles(PhoneAccountHandle[] accountHandles) {
            return null;
        }

        protected boolean checkCallPermission() {
            return false;
        }

        protected void callWithAccount(@NonNull final Uri number, @Nullable final PhoneAccountHandle accountHandle){
        }

        public boolean canAddIncomingCallWithHandle(@Nullable PhoneAccountHandle accountHandle) {
            return false;
        }

        /**
         * Goes through the checkCallPermission hook, so Api28 can change the base answer by
         * overriding only that hook.
         */
        public boolean canPlaceCallWithHandle(@Nullable PhoneAccountHandle accountHandle) {
            return checkCallPermission();
        }

        public boolean isEmergencyNumber(@NonNull Uri uri) {
            return PhoneNumberUtils.isEmergencyNumber(uri.toString());
        }
    }

    public static class Api28 extends Api23 {
        @Override
        @Nullable
        @SuppressLint("NewApi") // Will not be executed for older versions
        protected List<PhoneAccountHandle> getAndroidPhoneAccountHandles() {
            // Returns null when there is no TelecomManager or no list, so callers must handle both
            // cases.
            TelecomManager telecomManager = AndroidUtil.getTelecomManager();
            if( telecomManager == null ){
                return null;
            }
            List<PhoneAccountHandle> phoneAccounts = telecomManager.getCallCapablePhoneAccounts();
            if( phoneAccounts == null ){
                return null;
            }
            // remove non-androidPhone accounts
            for (int i = phoneAccounts.size() - 1; i >= 0; i--) {
                PhoneAccountHandle account = phoneAccounts.get(i);
                String pkgName = account.getComponentName().getPackageName();
                // Keeps only handles of the platform phone package, editing the returned list in
                // place. The loop runs backwards, so a removal never shifts an index that is still
                // to be visited. Example: [phone, other, phone] is visited at 2, 1, 0 and leaves
                // two phone entries.
                if (!pkgName.equals("com.android.phone")) {
                    phoneAccounts.remove(account);
                }
            }
            return phoneAccounts;
        }

        @Override
        protected boolean checkCallPermission() {
            // From API 28, placing calls is allowed whenever CALL_PHONE is granted.
            return AndroidUtil.checkPermission(Manifest.permission.CALL_PHONE);
        }

        @Override
        public PhoneAccountHandle findSystemManagedPhoneAccountHandle() {
            // getCallCapablePhoneAccounts needs READ_PHONE_STATE, so without it the lookup stops
            // early with null instead of querying.
            if (!AndroidUtil.checkPermission(Manifest.permission.READ_PHONE_STATE)) {
                LOG.debug("Can't find PhoneAccountHandle without permission.");
                return null;
            }

            TelecomManager telecomManager = AndroidUtil.getTelecomManager();
            if (telecomManager == null) {
                return null;
            }
            // Returns the first call-capable account whose connection service belongs to this
            // app's package; if several match, the first wins.
            for (final PhoneAccountHandle phoneAccountHandle : telecomManager.getCallCapablePhoneAccounts()) {
                final String packageName = AndroidUtil.getApplicationContext().getPackageName();
                final String componentPackageName = phoneAccountHandle.getComponentName().getPackageName();
                if (packageName.equals(componentPackageName)) {
                    return phoneAccountHandle;
                }
            }
            return null;
        }

        @Override
        public boolean canAddIncomingCallWithHandle(@Nullable PhoneAccountHandle accountHandle) {
            // A self-managed account needs MANAGE_OWN_CALLS; any handle not reported as
            // self-managed is allowed.
            if (isSelfManaged(accountHandle)) {
                return AndroidUtil.checkPermission(Manifest.permission.MANAGE_OWN_CALLS);
            }
            else {
                return true;
            }
        }

        @Override
        public boolean canPlaceCallWithHandle(@Nullable PhoneAccountHandle accountHandle) {
            // Example: without CALL_PHONE but with MANAGE_OWN_CALLS, a self-managed handle may
            // place calls and a call-provider handle may not.
            return checkCallPermission() || (isSelfManaged(accountHandle) && AndroidUtil.checkPermission(Manifest.permission.MANAGE_OWN_CALLS));
        }

        @Override
        public boolean isSelfManaged(PhoneAccountHandle accountHandle) {
            final TelecomManager manager = AndroidUtil.getTelecomManager();
            if(manager != null){
                // An unregistered handle yields no PhoneAccount and therefore counts as not
                // self-managed.
                PhoneAccount phoneAccount = manager.getPhoneAccount(accountHandle);
                return phoneAccount != null && phoneAccount.hasCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED);
            }
            else {
                return false;
            }
        }

        @Override
        public PhoneAccountHandle findSelfManagedPhoneAccountHandle() {
            if (!AndroidUtil.checkPermission(Manifest.permission.READ_PHONE_STATE)) {
                LOG.debug("Can't find PhoneAccountHandle without permission.");
                return null;
            }

            TelecomManager telecomManager = AndroidUtil.getTelecomManager();
            if (telecomManager == null) {
                return null;
            }
            // Uses the same package match as the system-managed finder, but over self-managed
            // accounts, which getCallCapablePhoneAccounts does not list.
            for (final PhoneAccountHandle phoneAccountHandle : telecomManager.getSelfManagedPhoneAccounts()) {
                final String packageName = AndroidUtil.getApplicationContext().getPackageName();
                final String componentPackageName = phoneAccountHandle.getComponentName().getPackageName();
                if (packageName.equals(componentPackageName)) {
                    return phoneAccountHandle;
                }
            }
            return null;
        }

        @Override
        public PhoneAccountHandle findAnyPhoneAccountHandle() {
            // Prefers the system-managed handle and falls back to the self-managed one. A null
            // result therefore means neither kind is registered for this package, or
            // READ_PHONE_STATE is missing.
            PhoneAccountHandle accountHandle = super.findAnyPhoneAccountHandle();
            if(accountHandle != null){
                return accountHandle;
            }
            else {
                return findSelfManagedPhoneAccountHandle();
            }
        }

        @Override
        @SuppressLint("NewApi") // Will not be executed for older versions
        @Nullable
        protected CharSequence[] getAccountNamesForHandles(@NonNull PhoneAccountHandle[] accountHandles) {
            // names[i] receives the label of accountHandles[i], so the output keeps the input
            // order.
            String[] names = new String[accountHandles.length];
            int i = 0;

            TelecomManager telecomManager = AndroidUtil.getTelecomManager();
            if( telecomManager == null ){
                return null;
            }
            for (PhoneAccountHandle handle : accountHandles) {
                PhoneAccount phoneAccount = telecomManager.getPhoneAccount(handle);
                names[i++] = phoneAccount.getLabel().toString();
            }
            return names;
        }

        /**
         * Place a phone call with an Android account.
         *
         * @param number        The number to place a call to
         * @param accountHandle The Android account to use
         */
        @Override
        @RequiresPermission(Manifest.permission.CALL_PHONE)
        protected void callWithAccount(@NonNull final Uri number, @Nullable final PhoneAccountHandle accountHandle) {
            // Both guards log and return, so the caller is not told when no call was placed.
            if (accountHandle == null) {
                LOG.warning("callWithAccount: PhoneAccountHandle was null!");
                return;
            }
            final TelecomManager telecomManager = AndroidUtil.getTelecomManager();
            if( telecomManager == null ){
                LOG.error("callWithAccount: TelecomManager was null!");
                return;
            }

            Bundle bundle = new Bundle();
            // The handle travels as the EXTRA_PHONE_ACCOUNT_HANDLE extra, so TelecomManager routes
            // the call through that account.
            bundle.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, accountHandle);
            telecomManager.placeCall(number, bundle);
        }

    }

    @RequiresApi(Build.VERSION_CODES.Q)
    public static class Api29 extends Api28 {
        @Override
        public boolean isEmergencyNumber(@NonNull Uri uri) {
            // From API 29 the test goes through TelephonyManager instead of PhoneNumberUtils,
            // still using the URI's full string form.
            return AndroidUtil.getTelephonyManager().isEmergencyNumber(uri.toString());
        }
    }


}
