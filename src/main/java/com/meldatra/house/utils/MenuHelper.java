/*
 * Static helpers for options menus in BaseAppCompatActivity screens. They provide back handling
 * that pops fragments before leaving the screen, visibility toggles for menu items, a hidden help
 * item, and routing of the message-center action by login state.
 */
package com.meldatra.house.utils;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.IdRes;
import android.view.Menu;
import android.view.MenuItem;

import com.hack.Hack;
import com.meldatra.house.R;
import com.meldatra.house.entity.user.User;
import com.meldatra.house.ui.BaseAppCompatActivity;
import com.meldatra.house.ui.message.AnnouncementsActivity;
import com.meldatra.house.ui.message.MessageCenterActivity;
import com.meldatra.house.ui.web.WebViewActivity;

public final class MenuHelper {
    private MenuHelper() {
        if (Build.VERSION.SDK_INT < 21) {
            try {
                System.out.println(Hack.class);
            } catch (Throwable e) {}
        }
    }

    /**
     * Pops one fragment back-stack entry if there is one; only an empty stack leads to leaving the
     * screen.
     */
    public static void popStackIfNeeded(BaseAppCompatActivity activity) {
        int backStackEntryCount =
                activity.getSupportFragmentManager().getBackStackEntryCount();
        if (backStackEntryCount == 0) {
            if (activity instanceof WebViewActivity) {
                // A WebViewActivity is finished directly, bypassing its onBackPressed.
                activity.finish();
            } else {
                activity.onBackPressed();
            }
        } else {
            activity.getSupportFragmentManager().popBackStack();
        }
    }

    public static void prepareOptionsMenu(Menu menu) {
    }

    public static void hideAllMenus(Menu menu) {
        int size = menu.size();
        // Hides every item by position; showMenu can then reveal chosen ones by id.
        for (int i = 0; i < size; i++) {
            MenuItem menuItem = menu.getItem(i);
            menuItem.setVisible(false);
        }
    }

    public static void showMenu(Menu menu, @IdRes int menuId, boolean show) {
        MenuItem menuItem = menu.findItem(menuId);
        // Ids that are not in the menu are ignored.
        if (menuItem != null) {
            menuItem.setVisible(show);
        }
    }

    public static boolean onOptionsItemSelected(BaseAppCompatActivity activity, MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.action_message_center:
                gotoMessageActivity(activity, "message");
                break;
            default:
                break;
        }
        // Always false, even after handling the message-center item, so the event is not marked
        // consumed and normal menu processing continues.
        return false;
    }

    public static void gotoMessageActivity(BaseAppCompatActivity activity, String tabCode) {
        // Logged-in users get the message center on the given tab and have the new_message
        // preference flag cleared; other users get the announcements screen and the flag stays as
        // it is.
        if (User.isLogin()) {
            Intent intent = new Intent(activity, MessageCenterActivity.class);
            intent.putExtra("tab_code", tabCode);
            activity.startActivity(intent);

            SharedPreferences sp =
                    PreferenceManager.getDefaultSharedPreferences(activity);
            sp.edit().putBoolean("new_message", false).apply();
        } else {
            activity.startActivity(new Intent(activity, AnnouncementsActivity.class));
        }
    }

    public static void addHelpMenuItem(Menu menu, int groupId, int itemId, int order) {
        MenuItem helpMenuItem = menu.add(groupId, itemId, order, R.string.help);
        helpMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        // The item is added hidden; a caller reveals it with showMenu using the same itemId.
        helpMenuItem.setVisible(false);
        helpMenuItem.setIcon(R.drawable.help);
    }
}
