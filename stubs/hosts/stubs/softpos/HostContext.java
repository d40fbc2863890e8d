/*
 * Part of the SOFTPOS app stand-in (not real code of any app): the host application's context as
 * the SDK sees it under Robolectric. It forwards what SoftposReader and Utils.isAccessible use to the
 * application of the running test, so that a context the SDK kept from an earlier test still reaches
 * the current test's package manager, started activities and receivers.
 */
package stubs.softpos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;

final class HostContext extends ContextWrapper {
    static final HostContext INSTANCE = new HostContext();

    private HostContext() {
        // Unlike an ordinary ContextWrapper, the base given here is null: only the methods
        // overridden below reach the running test's application through getBaseContext, while
        // inherited ones still use this null base.
        super(null);
    }

    @Override
    public Context getBaseContext() {
        return RuntimeEnvironment.getApplication();
    }

    @Override
    public Context getApplicationContext() {
        return getBaseContext();
    }

    @Override
    public String getPackageName() {
        return getBaseContext().getPackageName();
    }

    @Override
    public PackageManager getPackageManager() {
        return getBaseContext().getPackageManager();
    }

    @Override
    public void startActivity(Intent intent) {
        getBaseContext().startActivity(intent);
    }

    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        return getBaseContext().registerReceiver(receiver, filter);
    }

    @Override
    public void unregisterReceiver(BroadcastReceiver receiver) {
        getBaseContext().unregisterReceiver(receiver);
    }

    @Override
    public void sendBroadcast(Intent intent) {
        getBaseContext().sendBroadcast(intent);
    }
}
