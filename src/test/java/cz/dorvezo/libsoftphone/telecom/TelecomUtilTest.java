/*
 * Robolectric tests that check TelecomUtil against a shadowed Telecom service, package manager and
 * permission set. They cover finding this app's phone accounts by integration mode and permission,
 * registering accounts, placing and moving calls, spotting calls outside the app, and routing
 * emergency numbers. Each test builds its own state with the helpers (SIM and own accounts,
 * granted permissions, stored mode), then asserts on what TelecomUtil returns or what the shadows
 * recorded. Instance.Calls is a static list, and getNonTerminalCount counts every unended call on
 * it. So tests that add calls use their own transport ids and end those calls before they return.
 */
package cz.dorvezo.libsoftphone.telecom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelecomManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.RemoteUser;

/**
 * Each test runs on the app as its manifest starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class TelecomUtilTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ComponentName service = new ComponentName(app, "cz.dorvezo.libsoftphone.Service");
    /**
     * Both handles share the service component and differ only by id, so these ids must match the
     * second argument that registerOwnAccounts passes to registerCallingAccount.
     */
    private final PhoneAccountHandle selfManaged = new PhoneAccountHandle(service, "alice");
    private final PhoneAccountHandle managed = new PhoneAccountHandle(service, "bob");
    /**
     * This handle sits under another package's component, so getAndroidPhoneAccountHandles should
     * list it and leave this app's own accounts out.
     */
    private final PhoneAccountHandle sim = new PhoneAccountHandle(
            new ComponentName("com.android.phone", "com.android.services.telephony.TelephonyConnectionService"), "sim1");

    /**
     * Accounts enabled and calls recorded through this shadow are the ones TelecomUtil sees, since
     * both reach the manager through AndroidUtil.
     */
    private ShadowTelecomManager telecom() {
        return shadowOf(AndroidUtil.getTelecomManager());
    }

    private void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    /**
     * Preferences reads the key on every get, so a mode stored here takes effect on the next
     * TelecomUtil call without rebuilding Instance.preferences.
     */
    private void setMode(String mode) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("callIntegrationMode", mode).commit();
    }

    /** Registers this app's self-managed and call-capable accounts, as the app does at login. */
    private void registerOwnAccounts() {
        // The final true yields the self-managed account and false the call-provider one, as
        // registersCallingAccount checks.
        TelecomUtil.registerCallingAccount("Alice", "alice", null, service, true);
        TelecomUtil.registerCallingAccount("Bob", "bob", null, service, false);
        // Only the call-provider account is enabled by hand here.
        telecom().enablePhoneAccount(managed, true);
    }

    private void registerSim() {
        // With the call-provider capability and enabled, the SIM is a regular account of another
        // package that the lookups must pass over.
        AndroidUtil.getTelecomManager().registerPhoneAccount(PhoneAccount.builder(sim, "SIM 1")
                .setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER).build());
        telecom().enablePhoneAccount(sim, true);
    }

    @Test
    public void findsTheAccountOfTheIntegrationMode() {
        registerSim();
        registerOwnAccounts();
        // Without READ_PHONE_STATE the lookups return null, as findsNoAccountWithoutPermission
        // shows.
        grant(Manifest.permission.READ_PHONE_STATE);

        setMode("bestEffort");
        assertEquals(selfManaged, TelecomUtil.findApplicablePhoneAccountHandle());
        setMode("managed");
        assertEquals(managed, TelecomUtil.findApplicablePhoneAccountHandle());
        // A mode other than bestEffort or managed yields no account.
        setMode("off");
        assertNull(TelecomUtil.findApplicablePhoneAccountHandle());
    }

    @Test
    public void findsNoAccountWithoutPermission() {
        // Both accounts are registered but no permission is granted, so each finder must return
        // null.
        registerOwnAccounts();
        assertNull(TelecomUtil.findSelfManagedPhoneAccountHandle());
        assertNull(TelecomUtil.findSystemManagedPhoneAccountHandle());
    }

    @Test
    public void anyAccountPrefersTheCallCapableOne() {
        grant(Manifest.permission.READ_PHONE_STATE);
        TelecomUtil.registerCallingAccount("Alice", "alice", null, service, true);
        TelecomUtil.Api28 api = new TelecomUtil.Api28();
        // With only the self-managed account registered, the lookup falls back to it.
        assertEquals(selfManaged, api.findAnyPhoneAccountHandle());

        registerOwnAccounts();
        // Once the call-provider account is enabled, it wins over the self-managed one.
        assertEquals(managed, api.findAnyPhoneAccountHandle());
    }

    @Test
    public void registersCallingAccount() {
        registerOwnAccounts();

        PhoneAccount self = AndroidUtil.getTelecomManager().getPhoneAccount(selfManaged);
        assertEquals("Alice", self.getLabel().toString());
        // Comparing against this single flag shows that no other capability bit is set.
        assertEquals(PhoneAccount.CAPABILITY_SELF_MANAGED, self.getCapabilities());
        assertEquals(Collections.singletonList(PhoneAccount.SCHEME_TEL), self.getSupportedUriSchemes());
        PhoneAccount provider = AndroidUtil.getTelecomManager().getPhoneAccount(managed);
        assertEquals(PhoneAccount.CAPABILITY_CALL_PROVIDER, provider.getCapabilities());
    }

    @Test
    public void callingAccountListScreenIntentNamesTelecomSettings() {
        Intent intent = TelecomUtil.getCallingAccountListScreenIntent();
        assertEquals(new ComponentName("com.android.server.telecom",
                "com.android.server.telecom.settings.EnableAccountPreferenceActivity"), intent.getComponent());
    }

    @Test
    public void newConferenceIsBoundToAccountAndTransport() {
        registerOwnAccounts();
        grant(Manifest.permission.READ_PHONE_STATE);
        setMode("bestEffort");

        // In bestEffort mode the conference takes the self-managed account, the same one
        // findApplicablePhoneAccountHandle gives for that mode.
        Conference conference = TelecomUtil.newConference("transport-1");
        assertEquals(selfManaged, conference.getPhoneAccountHandle());
        assertEquals("transport-1", conference.getTransportId());
    }

    @Test
    public void moveCallsLeavesAnEndedCallBehind() {
        // These transport ids are used only here, because getCalls filters the shared static list
        // by id.
        CallEvent first = new CallEvent("move-from");
        CallEvent ended = new CallEvent("move-from");
        CallEvent second = new CallEvent("move-from");
        for (CallEvent call : Arrays.asList(first, ended, second)) {
            Instance.Calls.add(call);
        }
        ended.end();

        // Each live call moves in list order, while move refuses the terminal call.
        TelecomUtil.moveCalls("move-from", "move-to");

        assertEquals(Arrays.asList(first, second), Instance.Calls.Conferences.getCalls("move-to"));
        assertEquals(Collections.singletonList(ended), Instance.Calls.Conferences.getCalls("move-from"));
        // A call that was never added stays where it is, and move reports false.
        assertFalse(Instance.Calls.Conferences.move(new CallEvent("move-to"), "move-from"));
        // Ending the moved calls keeps later non-terminal counts free of them.
        first.end();
        second.end();
    }

    @Test
    public void callPermissionsFollowTheAccountKind() {
        registerOwnAccounts();
        assertTrue(TelecomUtil.isSelfManaged(selfManaged));
        assertFalse(TelecomUtil.isSelfManaged(managed));
        // A null handle is allowed for incoming calls.
        assertTrue(TelecomUtil.canAddIncomingCallWithHandle(null));

        // A self-managed account needs MANAGE_OWN_CALLS both to add and to place calls.
        assertFalse(TelecomUtil.canAddIncomingCallWithHandle(selfManaged));
        // A call-provider account may add incoming calls with no permission granted.
        assertTrue(TelecomUtil.canAddIncomingCallWithHandle(managed));
        assertFalse(TelecomUtil.canPlaceCallWithHandle(selfManaged));

        grant(Manifest.permission.MANAGE_OWN_CALLS);
        assertTrue(TelecomUtil.canAddIncomingCallWithHandle(selfManaged));
        assertTrue(TelecomUtil.canPlaceCallWithHandle(selfManaged));
        // MANAGE_OWN_CALLS alone doesn't let calls be placed through the call-provider account.
        assertFalse(TelecomUtil.canPlaceCallWithHandle(managed));

        grant(Manifest.permission.CALL_PHONE);
        assertTrue(TelecomUtil.canPlaceCallWithHandle(managed));
    }

    @Test
    public void listsSimAccountsWithTheirLabels() {
        registerOwnAccounts();
        registerSim();

        List<PhoneAccountHandle> handles = TelecomUtil.getAndroidPhoneAccountHandles();
        // Only the SIM account is listed, and its name comes from the label it was built with.
        assertEquals(Collections.singletonList(sim), handles);
        assertArrayEquals(new CharSequence[]{"SIM 1"},
                TelecomUtil.getAccountNamesForHandles(handles.toArray(new PhoneAccountHandle[0])));
    }

    @Test
    public void callWithAccountPlacesTheCallThroughIt() {
        Uri number = Uri.parse("tel:123");
        TelecomUtil.callWithAccount(number, null);
        // A null account means nothing is placed.
        assertTrue(telecom().getAllOutgoingCalls().isEmpty());

        TelecomUtil.callWithAccount(number, sim);
        ShadowTelecomManager.OutgoingCallRecord call = telecom().getOnlyOutgoingCall();
        assertEquals(number, call.address);
        // The account travels in the call extras under Telecom's phone-account key.
        assertEquals(sim, call.extras.getParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE));
    }

    @Test
    public void externalCallWithoutPermissionIsAnyTelephonyCall() {
        telecom().setIsInCall(true);
        // Without READ_PHONE_STATE, Telecom's in-call flag alone doesn't count as an external
        // call.
        assertFalse(TelecomUtil.hasExternalCall());

        shadowOf(AndroidUtil.getTelephonyManager()).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // A ringing telephony state does count.
        assertTrue(TelecomUtil.hasExternalCall());
    }

    @Test
    public void externalCallDependsOnModeAndOwnCalls() {
        grant(Manifest.permission.READ_PHONE_STATE);
        registerOwnAccounts();
        telecom().setIsInCall(true);
        // With the permission granted and no mode stored, the in-call flag counts as an external
        // call.
        assertTrue(TelecomUtil.hasExternalCall());

        setMode("bestEffort");
        // In bestEffort mode, with none of our calls live, the flag still counts.
        assertTrue(TelecomUtil.hasExternalCall());
        CallEvent ours = new CallEvent("external");
        Instance.Calls.add(ours);
        // Telecom counts our self-managed call in isInCall, but not in isInManagedCall.
        assertFalse(TelecomUtil.hasExternalCall());

        setMode("managed");
        // In managed mode the flag counts again, even with our call live.
        assertTrue(TelecomUtil.hasExternalCall());
        ours.end();

        telecom().setIsInCall(false);
        // With nothing in call there is no external call.
        assertFalse(TelecomUtil.hasExternalCall());
    }

    @Test
    public void remoteUserUriBecomesTelUri() {
        Uri uri = TelecomUtil.getCompatibleRemoteUserUri(new RemoteUser("sip:100@host"));
        assertEquals(PhoneAccount.SCHEME_TEL, uri.getScheme());
        // Only the scheme changes, so user and host stay in the tel URI.
        assertEquals("100@host", uri.getSchemeSpecificPart());
        assertNull(TelecomUtil.getCompatibleRemoteUserUri(null));
    }

    @Test
    public void emergencyCallGoesToTheSystemDialer() {
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "com.android.dialer";
        dialer.activityInfo.name = "com.android.dialer.DialtactsActivity";
        dialer.activityInfo.applicationInfo = new ApplicationInfo();
        dialer.activityInfo.applicationInfo.packageName = "com.android.dialer";
        // The system flag marks this as the system dialer, the app that ACTION_DIAL resolves to
        // and that performEmergencyCall must send to.
        dialer.activityInfo.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_DIAL), dialer);

        Uri other = Uri.parse("123");
        assertFalse(TelecomUtil.isEmergencyNumber(other));
        TelecomUtil.performEmergencyCall(other);
        // A non-emergency number starts no activity.
        assertNull(shadowOf(app).getNextStartedActivity());

        Uri emergency = Uri.parse("112");
        assertTrue(TelecomUtil.isEmergencyNumber(emergency));
        TelecomUtil.performEmergencyCall(emergency);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        assertEquals(emergency, intent.getData());
        // The intent names the dialer's package, so only that app receives it.
        assertEquals("com.android.dialer", intent.getPackage());
    }

    @Test
    public void callIntegrationNeedsTheConnectionServiceFeature() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CONNECTION_SERVICE, true);
        // considerCISupportNow gives 0 when the feature is present, and integration is then
        // reported as supported.
        assertTrue(TelecomUtil.canSupportCallIntegration());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CONNECTION_SERVICE, false);
        assertFalse(TelecomUtil.canSupportCallIntegration());
    }
}
