/*
 * Checks the helper rules the screens rest on, each test on its own with plain assertions and no
 * screen flow, except that the tab tree is also handed to MainActivity. The first test covers
 * amount, percent and bank-card text formatting, the second the per-version set of initialized
 * keys kept in the default shared preferences, and the third the TabInfo tree's round trip through
 * a Parcel.
 */
package com.meldatra.house;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Parcel;

import com.meldatra.house.ui.TabCommonFragment;
import com.meldatra.house.ui.main.MainActivity;
import com.meldatra.house.utils.BusinessHelper;
import com.meldatra.house.utils.GeneralInfoHelper;
import com.meldatra.house.utils.SpHelper;
import com.meldatra.house.widget.TabInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The rules of the helpers the screens rest on.
 */
public class RulesTest extends AppTestBase {

	@Test
	public void amountsAreFormattedFromCentsAndBack() {
		// Amounts come in cents: 123456 cents is 1234.56 yuan, shown with thousands grouping and
		// always two decimals.
		assertEquals("1,234.56", BusinessHelper.formatAmountCent2Yuan(123456));
		assertEquals("0.05", BusinessHelper.formatAmountCent2Yuan(5));
		// The sign is kept: -150 cents gives -1.50.
		assertEquals("-1.50", BusinessHelper.formatAmountCent2Yuan(-150));
		// A long input past the int range still formats exactly: 100000000001 cents is one billion
		// yuan and one cent.
		assertEquals("1,000,000,000.01", BusinessHelper.formatAmountCent2Yuan(100000000001L));
		// Percentages are also kept in hundredths, so 850 shows as 8.50.
		assertEquals("8.50", BusinessHelper.formatPercent(850));
		assertEquals("1,234,567.89", BusinessHelper.omitFormatDecimal(123456789));
		// omitFormatDecimal drops trailing zero decimals: 1050 gives 10.5 and 100 gives 1, while
		// grouping stays.
		assertEquals("10.5", BusinessHelper.omitFormatDecimal(1050));
		assertEquals("1", BusinessHelper.omitFormatDecimal(100));
		// omitDecimal gives the same two-decimal value as above but without grouping.
		assertEquals("1234.56", BusinessHelper.omitDecimal(123456));
		assertEquals("1,234,567", BusinessHelper.formatAmountDecimal_0(1234567));
		// Back to cents, a third decimal is dropped rather than rounded: 12.345 yuan is 1234.5
		// cents and gives 1234, not 1235.
		assertEquals(Long.valueOf(1234), BusinessHelper.formatAmountYuan2Cent("12.345"));
		assertEquals(Long.valueOf(10), BusinessHelper.formatAmountYuan2Cent("0.1"));
		// A card number keeps its first and last four digits with the middle masked in groups; an
		// 8-digit number comes back unchanged.
		assertEquals("6222 **** **** 4567", BusinessHelper.formatBankNumber("6222020200001234567"));
		assertEquals("12345678", BusinessHelper.formatBankNumber("12345678"));
		assertEquals("4567", BusinessHelper.formatBankLast4Numbers("6222020200001234567"));
		// Fewer than four digits give an empty string rather than a partial tail.
		assertEquals("", BusinessHelper.formatBankLast4Numbers("123"));
	}

	@Test
	public void versionedKeysKeepOnlyTheNewestSetCarriedToTheCurrentVersion() {
		// The seed covers two numeric versions, a non-numeric suffix and an unrelated key, so the
		// cleanup is shown to touch only prefixed keys.
		SharedPreferences sp = SpHelper.getDefaultSharedPreferences();
		String prefix = SpHelper.SP_COLUMN_VERSION_INIT_PREFIX;
		sp.edit().putStringSet(prefix + 3, set("a")).putStringSet(prefix + 5, set("a", "b", "c"))
				.putStringSet(prefix + "x", set("z")).putString("user_name", "u").commit();
		int current = GeneralInfoHelper.getVersionCode();
		// The stored set for the current version comes out as {b, c}: the names of the newest old
		// set (version 5, {a, b, c}) that are also in the set passed in.
		SpHelper.cleanUpAndUpdateInitializedKey(current, set("b", "c", "d"));
		for (String key : sp.getAll().keySet()) {
			assertTrue(key, !key.startsWith(prefix) || key.equals(prefix + current));
		}
		assertEquals(set("b", "c"), SpHelper.getInitializedSet(current));
		assertEquals("u", sp.getString("user_name", null));
		assertTrue(SpHelper.isCurrentVersionKeyInitialized("b"));
		assertFalse(SpHelper.isCurrentVersionKeyInitialized("d"));
		// Marking a key adds it to the current version's stored set, as the next two assertions
		// show.
		SpHelper.setCurrentVersionKeyInitialized("d");
		assertTrue(SpHelper.isCurrentVersionKeyInitialized("d"));
		assertEquals(set("b", "c", "d"), SpHelper.getInitializedSet(current));
	}

	@Test
	public void tabTreeSurvivesTheParcelAndSelectsItsTab() {
		// The tree is "my" with children "hx" (which selects "detail") and "setting", and "my"
		// selects "hx".
		TabInfo hx = new TabInfo("hx", "detail");
		TabInfo my = new TabInfo("my", new ArrayList<>(Arrays.asList(hx, new TabInfo("setting"))));
		my.setSelectedTabInfo(hx);
		Parcel parcel = Parcel.obtain();
		my.writeToParcel(parcel, 0);
		// The parcel must be rewound to the start before the tree is read back.
		parcel.setDataPosition(0);
		TabInfo back = TabInfo.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		assertEquals("my", back.getCode());
		assertEquals("hx", back.getSelectedTabInfo().getCode());
		assertEquals("detail", back.getSelectedTabInfo().getSelectedTabInfo().getCode());
		assertEquals(2, back.getSubTabInfoList().size());
		assertEquals("detail", back.getSubTabInfoList().get(0).getSelectedTabInfo().getCode());
		assertEquals("setting", back.getSubTabInfoList().get(1).getCode());
		// A child with no selection reads back as null rather than as an empty TabInfo.
		assertNull(back.getSubTabInfoList().get(1).getSelectedTabInfo());

		// Passed as the selected-tab extra, the restored tree selects the "my" tab, whose fragment
		// receives the "hx" child and its own selection.
		MainActivity main = Robolectric.buildActivity(MainActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra(TabInfo.KEY_TAB_SELECTED_TAB, back)).setup().get();
		TabInfo handed = ((TabCommonFragment) main.getSupportFragmentManager().findFragmentByTag("my")).getTabInfo();
		assertEquals("hx", handed.getCode());
		assertEquals("detail", handed.getSelectedTabInfo().getCode());
	}

	private static Set<String> set(String... values) {
		return new HashSet<>(Arrays.asList(values));
	}
}
