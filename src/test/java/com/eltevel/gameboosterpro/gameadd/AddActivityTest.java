/*
 * Installs fake packages and game records, starts AddActivity under Robolectric, and checks what
 * its list adapter holds and that both of its exits finish the activity. load is the shared entry
 * point: it builds the activity through setup, polls with waitFor until the RecyclerView has an
 * adapter, and only then checks that the list is visible.
 */
package com.eltevel.gameboosterpro.gameadd;

import static com.eltevel.gameboosterpro.Fixtures.*;
import static org.junit.Assert.*;

import android.content.pm.ApplicationInfo;
import android.view.*;
import android.widget.ImageButton;
import androidx.recyclerview.widget.RecyclerView;
import com.eltevel.gameboosterpro.R;
import com.eltevel.gameboosterpro.model.AppInfo;
import com.eltevel.gameboosterpro.prefs.db.GameDatabaseHelper;
import java.lang.reflect.Field;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

/** Job 17: the add-games list of installed apps, sorted and marked, and its finish buttons. */
@RunWith(RobolectricTestRunner.class)
public class AddActivityTest {
    private static AddActivity load() throws Exception {
        AddActivity a = Robolectric.buildActivity(AddActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.add_game_recyclerview);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(View.VISIBLE, list.getVisibility());
        return a;
    }

    @Test
    public void listsNonSystemAppsSortedAndMarksGames() throws Exception {
        install("p.zeta", "Zeta", 0);
        install("p.alpha", "alpha", 0);
        install("p.beta", "Beta", 0);
        // A system-flagged app whose label would sort first; because it is absent from the
        // expected list, system apps must be filtered out.
        install("p.sys", "Aaa", ApplicationInfo.FLAG_SYSTEM);
        GameDatabaseHelper db = new GameDatabaseHelper(RuntimeEnvironment.getApplication());
        // p.zeta is recorded as GAME and p.alpha as APP, so isGame is true only for Zeta; Beta has
        // no record and also reads false.
        db.insertRecord("p.zeta", "GAME");
        db.insertRecord("p.alpha", "APP");
        db.close();

        RecyclerView.Adapter<?> adapter = ((RecyclerView) load().findViewById(R.id.add_game_recyclerview)).getAdapter();
        // The adapter's private items field is read by reflection, so renaming that field breaks
        // this test.
        Field f = adapter.getClass().getDeclaredField("items");
        f.setAccessible(true);
        List<String> shown = new ArrayList<>();
        for (AppInfo info : (List<AppInfo>) f.get(adapter)) {
            shown.add(info.getName() + "=" + info.isGame());
        }
        // The order ignores case: lowercase alpha comes before Beta, while plain String ordering
        // would put it after Zeta, because 'a' sorts after every capital letter.
        assertEquals(List.of("alpha=false", "Beta=false", "Zeta=true"), shown);
    }

    @Test
    public void doneAndToolbarNavigationFinish() throws Exception {
        AddActivity a = load();
        a.findViewById(R.id.add_game_done_button).performClick();
        assertTrue(a.isFinishing());

        // A second activity is built because a is already finishing.
        AddActivity b = load();
        ViewGroup bar = b.findViewById(R.id.topAppBar);
        // The toolbar's navigation icon is reached as an ImageButton child, so every such child is
        // clicked.
        for (int i = 0; i < bar.getChildCount(); i++)
            if (bar.getChildAt(i) instanceof ImageButton) bar.getChildAt(i).performClick();
        assertTrue(b.isFinishing());
    }
}
