/*
 * Robolectric tests for three dialogs: the printer setter's save and cancel behavior,
 * EmptyDialog's layout and button callbacks, and SimpleTreeDialog's lazy child loading and
 * selection. Each test drives a dialog through real clicks: on views found by id, on alert dialog
 * items via the shadow, or on a tree node's row. It then checks the saved setting, the recorded
 * callbacks or the tree state.
 */
package com.mivonix.android.view.dialog;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivonix.android.R;
import com.mivonix.android.view.treeview1.TreeNode;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * Reads the visible text of a TextView inside the dialog. It fails with a ClassCastException
	 * if the id is not a TextView.
	 */
	private static String text(android.app.Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static void click(android.app.Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
	}

	/** Taps a tree node's own row (its box holds the row, then the box of its children). */
	private static void click(TreeNode node) {
		((ViewGroup) node.getViewHolder().getView()).getChildAt(0).performClick();
	}

	/**
	 * Works on whichever alert dialog was shown last. It selects the item, presses the button,
	 * then idles the main looper so the dialog's handlers run before the caller checks results.
	 */
	private static AlertDialog chooseInSetter(int index, int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(index);
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	@Test
	public void printerSetterSavesTheConfirmedPrinterAndCancelKeepsTheSavedOne() {
		// Nothing has been saved yet in a fresh test app, so the setter reports uninitialized.
		assertFalse(PrinterSetterDialog1.Inited(activity));

		PrinterSetterDialog1.show(activity);
		// Item 3 confirmed with OK saves "COM-TSC", and the dialog closes itself. getPort and
		// getCommand return the two halves of that saved value.
		assertFalse(chooseInSetter(3, AlertDialog.BUTTON_POSITIVE).isShowing());
		assertTrue(PrinterSetterDialog1.Inited(activity));
		assertEquals("COM-TSC", PrinterSetterDialog1.getSelected(activity));
		assertEquals("COM", PrinterSetterDialog1.getPort());
		assertEquals("TSC", PrinterSetterDialog1.getCommand());

		PrinterSetterDialog1.show(activity);
		// Item 0 is picked but then cancelled, so the saved choice must be unchanged.
		chooseInSetter(0, AlertDialog.BUTTON_NEGATIVE);
		// getPort reads the index the dialog left: cancel has put the saved one back
		assertEquals("COM", PrinterSetterDialog1.getPort());
		assertEquals("COM-TSC", PrinterSetterDialog1.getSelected(activity));

		// Passing true hides the cancel button, so the user has to pick a printer on first setup.
		PrinterSetterDialog1.show(activity, true);// first setup: no cancel
		assertEquals(View.GONE, ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
	}

	@Test
	public void emptyDialogShowsTheCallersViewAndReportsEachButton() {
		List<Integer> clicked = new ArrayList<Integer>();
		DialogInterface.OnClickListener record = (dialog, which) -> clicked.add(which);
		TextView body = new TextView(activity);
		// Each right button gets its own label and listener. create(body) places the caller's view
		// as the content.
		EmptyDialog dialog = new EmptyDialog.Builder(activity).setTitle("选择门店").setPositiveButton("确定", record)
				.setRightButton1("新增", record).setRightButton2("刷新", record).create(body);
		dialog.show();

		assertEquals("选择门店", text(dialog, R.id.title));
		assertSame(body, dialog.getContentView().getChildAt(0));
		assertEquals("确定", text(dialog, R.id.positiveButton));
		assertEquals("新增", text(dialog, R.id.btnRight1));
		assertEquals("刷新", text(dialog, R.id.btnRight2));
		click(dialog, R.id.positiveButton);
		click(dialog, R.id.btnRight1);
		click(dialog, R.id.btnRight2);
		// The positive button reports BUTTON_POSITIVE, and the two right buttons report 11 and 12,
		// all to the same listener in click order.
		assertEquals(List.of(DialogInterface.BUTTON_POSITIVE, 11, 12), clicked);
		assertTrue(dialog.isShowing());// closing is left to the listeners
		assertEquals("取消", text(dialog, R.id.negativeButton));
		click(dialog, R.id.negativeButton);// no listener: cancels
		assertFalse(dialog.isShowing());

		// Without a builder setup, the positive button falls back to its default label, the right
		// buttons are hidden, and a null view leaves the content empty.
		EmptyDialog plain = new EmptyDialog.Builder(activity).create(null);
		assertEquals("选择", text(plain, R.id.positiveButton));
		assertEquals(View.GONE, plain.findViewById(R.id.btnRight1).getVisibility());
		assertEquals(View.GONE, plain.findViewById(R.id.btnRight2).getVisibility());
		assertEquals(0, plain.getContentView().getChildCount());
	}

	@Test
	public void simpleTreeDialogLoadsChildrenLazilyAndHandsOverTheChosenItem() {
		List<String> loads = new ArrayList<String>();
		String[] chosen = new String[2];
		SimpleTreeDialog dialog = new SimpleTreeDialog.Builder(activity).setTitle("分类")
				.setLoadListener((id, parent, treeView, d) -> {
					loads.add(id);
					SimpleTreeDialog tree = (SimpleTreeDialog) d;
					if (id.equals("0")) {
						tree.addData(parent, "1", "A");
					} else if (id.equals("1")) {
						tree.addData(parent, "2", "B");
					} else if (id.equals("2")) {
						// C is added with the extra true argument, and clicking C later triggers
						// no load for "3", as the loads list shows.
						tree.addData(parent, "3", "C", true);
					}
				}).setSelectedListener((id, text, treeView, d) -> {
					chosen[0] = id;
					chosen[1] = text;
				}).create();
		dialog.show();
		assertEquals(List.of("0"), loads);
		assertEquals("分类", text(dialog, R.id.title));

		TreeNode a = dialog.root.getChildren().get(0);
		click(a);
		TreeNode b = a.getChildren().get(0);
		// Clicking A loaded B and expanded A, so B's row is on screen and can be tapped next.
		assertTrue(b.getViewHolder().getView().isShown());
		click(b);
		TreeNode c = b.getChildren().get(0);
		click(c);
		click(a);// collapse and expand again: A has children, no second load
		click(a);
		assertEquals(List.of("0", "1", "2"), loads);
		// The tip joins the texts along the selected path with " > ".
		assertEquals("A > B > C", dialog.getTip1());

		click(dialog, R.id.positiveButton);
		// The positive button hands over the id and text of the last chosen node, C.
		assertArrayEquals(new String[] { "3", "C" }, chosen);

		// reset clears the selection and tip and reloads the root. That is the second "0" load,
		// after which the root again has one child instead of a duplicate.
		dialog.reset();
		assertEquals("[未选择]", dialog.getTip1());
		assertEquals(List.of("0", "1", "2", "0"), loads);
		assertEquals(1, dialog.root.getChildren().size());
		assertTrue(dialog.treeView.getSelected().isEmpty());
	}
}
