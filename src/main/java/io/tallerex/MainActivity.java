/*
 * Hosts the app's three screens in a navigation drawer and keeps a toolbar account action that
 * shows login and membership state. On a fresh start it shows the dashboard. On first use it asks
 * for agreement before anything is reported. After consent, a background thread sends the package
 * names of all saved clones to DeviceMembershipAccess. The account badge is redrawn on each resume
 * from shared preferences, which other activities update.
 */
package io.tallerex;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import io.tallerex.core.CloneEngine;
import io.tallerex.databinding.ActionAccountVipBinding;
import io.tallerex.databinding.ActivityMainBinding;
import io.tallerex.membership.ConsentHelper;
import io.tallerex.membership.DeviceMembershipAccess;
import io.tallerex.membership.LoginActivity;
import io.tallerex.membership.MembershipAuth;
import io.tallerex.membership.PaymentResultPolicy;
import io.tallerex.membership.PersonalActivity;
import io.tallerex.membership.PersonalProfile;
import io.tallerex.membership.VipActivity;
import io.tallerex.model.CloneInfo;
import io.tallerex.ui.applist.AppListFragment;
import io.tallerex.ui.clone.CloneManageFragment;
import io.tallerex.ui.home.HomeFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher activity: a drawer that switches between the dashboard, the app list and the clone
 * manager, and a toolbar with the account and VIP actions.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Set in onCreate before any other method reads it. Every screen switch and title change goes
     * through it.
     */
    private ActivityMainBinding binding;
    /**
     * Stays null until onCreateOptionsMenu inflates the toolbar menu. onResume can run before
     * that, so renderAccountAction must check for null.
     */
    private ActionAccountVipBinding accountAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setSupportActionBar(binding.appBarMain.toolbar);

        // syncState ties the toolbar's drawer icon to the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, binding.drawerLayout,
                binding.appBarMain.toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        binding.drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        binding.navView.setNavigationItemSelectedListener(item -> {
            showScreen(item.getItemId());
            binding.drawerLayout.closeDrawer(GravityCompat.START);
            return true;
        });
        // The floating button leads to the app list, where clones are added.
        binding.appBarMain.fab.setOnClickListener(view -> showScreen(R.id.nav_app_list));

        // On recreation the fragment manager restores the shown fragment itself. A new replace
        // here would discard it.
        if (savedInstanceState == null) {
            showScreen(R.id.nav_home);
        }
        // Declining closes the app and records nothing, so the agreement is asked again at the next start.
        if (!ConsentHelper.isAccepted(this)) {
            new MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.agreement_title)
                    .setMessage(R.string.agreement_content)
                    .setCancelable(false)
                    .setPositiveButton(R.string.agreement_accept, (dialog, which) -> {
                        // Uses the same preference name and key that ConsentHelper exposes.
                        // Reporting starts only after this write, so nothing is sent before
                        // acceptance.
                        getSharedPreferences(ConsentHelper.CONSENT_PREFS, MODE_PRIVATE).edit()
                                .putBoolean(ConsentHelper.KEY_CONSENT_ACCEPTED, true).apply();
                        reportInstalledApps();
                    })
                    .setNegativeButton(R.string.agreement_decline, (dialog, which) -> finish())
                    .show();
        } else if (savedInstanceState == null) {
            // Skipped on recreation, for example on rotation, so the report runs only once per
            // fresh creation of the activity.
            reportInstalledApps();
        }
    }

    /**
     * The drawer restores its checked item after onCreate, where showScreen is skipped on
     * recreation, so the title is taken from it here.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        setTitle(binding.navView.getCheckedItem().getTitle());
    }

    /**
     * The clones' original package names; the clone store is read off the main thread.
     */
    private void reportInstalledApps() {
        CloneEngine cloneEngine = CloneEngine.getInstance(this);
        // ensureLoaded may read the clone store from disk, so the work runs on its own named
        // thread and not on the UI thread.
        new Thread(() -> {
            cloneEngine.ensureLoaded();
            List<String> packageNames = new ArrayList<>();
            for (CloneInfo clone : cloneEngine.getAllClones()) {
                packageNames.add(clone.getOriginalPackageName());
            }
            // Clones of a.b and c.d give "a.b,c.d". A package with both a virtual and a profile
            // clone appears twice. No clones gives an empty string.
            DeviceMembershipAccess.reportInstalledApps(getApplicationContext(), TextUtils.join(",", packageNames));
        }, "MainActivity-ReportApps").start();
    }

    /**
     * Drawer item ids are compared with if/else because R ids are not constants.
     */
    private void showScreen(int itemId) {
        // Any id other than the app list or the clone manager, nav_home included, falls through to
        // the dashboard.
        Fragment fragment = itemId == R.id.nav_app_list ? new AppListFragment()
                : itemId == R.id.nav_clone_manage ? new CloneManageFragment() : new HomeFragment();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.nav_host_fragment_content_main, fragment)
                .commit();
        // This keeps the drawer's checked item right when the switch comes from the floating
        // button and not from the drawer.
        binding.navView.setCheckedItem(itemId);
        setTitle(binding.navView.getMenu().findItem(itemId).getTitle());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        MenuItem account = menu.findItem(R.id.action_account);
        // A menu item with an action view gets no automatic item clicks. The listener forwards
        // taps to onOptionsItemSelected so they take the same path.
        accountAction = ActionAccountVipBinding.bind(account.getActionView());
        accountAction.getRoot().setOnClickListener(view -> onOptionsItemSelected(account));
        renderAccountAction();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Login and purchases happen in other activities; the action shows their result on return.
        renderAccountAction();
    }

    private void renderAccountAction() {
        if (accountAction == null) {
            return;
        }
        boolean loggedIn = isLoggedIn();
        accountAction.actionAccountAvatar.setImageResource(
                loggedIn ? R.drawable.ic_account_circle : R.drawable.ic_account_circle_logged_out);
        accountAction.getRoot().setContentDescription(
                getString(loggedIn ? R.string.action_account_logged_in : R.string.action_account_login));
        // An empty end date is passed on when none was stored. membershipLabel compares the date
        // with the current time to choose the badge text.
        String vipEndDate = getSharedPreferences(PaymentResultPolicy.PREFS, MODE_PRIVATE).getString("vip_end_date", "");
        accountAction.actionAccountVipBadge.setText(
                PersonalProfile.membershipLabel(vipEndDate, System.currentTimeMillis()));
    }

    private boolean isLoggedIn() {
        SharedPreferences preferences = getSharedPreferences(MembershipAuth.PREFS, MODE_PRIVATE);
        // A missing phone or token reads as empty and a missing enabled flag reads as false.
        // MembershipAuth.isValid decides from all three values.
        return MembershipAuth.isValid(preferences.getString(MembershipAuth.KEY_PHONE, ""),
                preferences.getString(MembershipAuth.KEY_TOKEN, ""),
                preferences.getBoolean(MembershipAuth.KEY_TOKEN_ENABLED, false));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_account) {
            // The login state is read fresh on each tap, so a login made in another activity takes
            // effect without a restart.
            startActivity(new Intent(this, PersonalProfile.shouldOpenLogin(isLoggedIn())
                    ? LoginActivity.class : PersonalActivity.class));
            return true;
        }
        if (item.getItemId() == R.id.action_vip) {
            startActivity(new Intent(this, VipActivity.class));
            return true;
        }
        // Items other than the account and VIP actions go to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
