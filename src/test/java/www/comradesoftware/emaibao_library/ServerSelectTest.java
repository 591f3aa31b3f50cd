/*
 * Runs server selection end to end. The login screen's server title opens SelectServerActivity,
 * and typing in its search field fills the list from the server search. Picking an entry shows a
 * confirm dialog, whose confirm button sets Global.Domain, saves it through SystemBLL and stores
 * the entry as history in shared preferences. Later openings list that history: a search replaces
 * it, clearing the field restores it, and each row's delete button is guarded by a second dialog.
 */
package www.comradesoftware.emaibao_library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import www.comradesoftware.emaibao_library.bll.SystemBLL;
import www.comradesoftware.emaibao_library.utils.SharedPreferencesTool;

/** Server search against the stand-in, the confirm dialog, the history and its deletion. */
public class ServerSelectTest extends AppTestBase {

    @Test
    public void searchConfirmAndHistory() throws Exception {
        // This is the title shown before any server has been chosen.
        SelectServerActivity select = selectFromLogin("选择服务器!");
        ListView list = select.findViewById(R.id.select_server_list);
        ((EditText) select.findViewById(R.id.select_server_edit)).setText("东区");
        // The search result arrives later, so the test waits for the single expected match.
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("示例商城东区店", itemText(list, 0, R.id.select_server_item));

        list.performItemClick(null, 0, 0);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("示例商城东区店", ((TextView) confirm.findViewById(R.id.dialog_select_server_id_name)).getText().toString());
        confirm.findViewById(R.id.dialog_select_confirm).performClick();
        assertTrue(select.isFinishing());
        assertEquals("http://east.pos.example:88/", Global.Domain);
        assertEquals("http://east.pos.example:88/", new SystemBLL().getDomain());
        // A history entry is id, name and host joined by #_@_#, kept under server_item_ followed
        // by its index.
        assertEquals("1002#_@_#示例商城东区店#_@_#east.pos.example:88", SharedPreferencesTool.getString(select, "server_item_0"));
        // Reopened from login, the chosen name is now the title and is listed as history.
        select = selectFromLogin("示例商城东区店");
        ListView history = select.findViewById(R.id.select_server_list);
        EditText search = select.findViewById(R.id.select_server_edit);
        search.setText("批发");
        waitFor(() -> history.getAdapter().getCount() == 1 && "城南批发部".equals(itemText(history, 0, R.id.select_server_item)));
        // Clearing the search text brings the history back in place of the search results.
        search.setText("");
        assertEquals("示例商城东区店", itemText(history, 0, R.id.select_server_item));
        history.getAdapter().getView(0, null, history).findViewById(R.id.select_server_txt_delete).performClick();
        assertEquals("确定删除？", dialogText(R.id.dialog2_msg));
        ShadowDialog.getLatestDialog().findViewById(R.id.delete2).performClick();
        // Deleting the only entry empties both the list and its stored key, which then reads back
        // as "".
        assertEquals(0, history.getAdapter().getCount());
        assertEquals("", SharedPreferencesTool.getString(select, "server_item_0"));
    }

    /**
     * Saves three entries, deletes the first, and checks that the rest are neither lost nor
     * duplicated, even after one of them is chosen again.
     */
    @Test
    public void deletingOneHistoryEntryKeepsTheOthersWithoutCopies() {
        SelectServerActivity select = Robolectric.setupActivity(SelectServerActivity.class);
        for (String id : new String[] {"1", "2", "3"}) {
            // ServerItem is an inner class, so each one needs the activity as its outer instance.
            SelectServerActivity.ServerItem item = select.new ServerItem();
            item.setId(id);
            item.setName("店" + id);
            item.setUrl("https://shop" + id + ".example");
            select.setServerItemToShare(item);
        }
        // A fresh activity rereads the history that the previous one saved.
        select = Robolectric.setupActivity(SelectServerActivity.class);
        ListView history = select.findViewById(R.id.select_server_list);
        history.getAdapter().getView(0, null, history).findViewById(R.id.select_server_txt_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.delete2).performClick();

        select = Robolectric.setupActivity(SelectServerActivity.class);
        ListView kept = select.findViewById(R.id.select_server_list);
        // Only entries 2 and 3 remain after the one at position 0 is deleted.
        assertEquals(2, kept.getAdapter().getCount());
        // Position 1 is entry 3, whose URL gets a trailing slash to become the domain.
        kept.performItemClick(null, 1, 1);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_select_confirm).performClick();
        assertEquals("https://shop3.example/", Global.Domain);
        select = Robolectric.setupActivity(SelectServerActivity.class);
        ListView again = select.findViewById(R.id.select_server_list);
        // Choosing an entry already in the history must not add a copy, and the order 2 then 3 is
        // kept.
        assertEquals(2, again.getAdapter().getCount());
        assertEquals("店2", itemText(again, 0, R.id.select_server_item));
        assertEquals("店3", itemText(again, 1, R.id.select_server_item));
    }

    /** Server selection as the login screen's server title opens it, after checking that title. */
    private static SelectServerActivity selectFromLogin(String title) {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        assertEquals(title, ((TextView) login.findViewById(R.id.login_icon_title)).getText().toString());
        login.findViewById(R.id.login_layout_icon).performClick();
        // The login screen starts selection with a plain startActivity, so its intent is taken
        // from the shadow to build the activity.
        return Robolectric.buildActivity(SelectServerActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    private static String itemText(ListView list, int position, int id) {
        // Builds a fresh row view for the position and reads one text view from it, rather than
        // relying on rows already laid out.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }
}
