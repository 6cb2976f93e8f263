/*
 * Exercises the collection search and saved filters under Robolectric, calling SearchEngine and
 * FilterManager directly without any screen. Before each test, setUp initialises AppSettings with
 * the test application; the filter tests then read its stored preferences. The entry helper builds
 * collection items that carry only a title and notes. The ids helper flattens the search engine's
 * nested result maps into the order the tests compare. The filter tests share the
 * FilterManager.INSTANCE singleton, so their saved filters and current filter are state they hold
 * in common.
 */
package parts.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import app.database.ListState;
import app.filter.CollectionFilter;
import app.filter.FilterField;
import app.filter.FilterManager;
import app.filter.FilterType2;
import app.filter.YesNo;
import app.movies.ItemField;
import app.search.SearchEngine;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import kotlin.Triple;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import settings.AppSettings;

/** The collection's search and saved filters through SearchEngine and FilterManager. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CollectionFilterSearchTest {

    @Before
    public void setUp() {
        // The Robolectric application is the context AppSettings keeps for its preferences.
        Context context = RuntimeEnvironment.getApplication();
        AppSettings.init(context);
    }

    /**
     * Builds an item with two children, each a Triple of field, text and index: the title at index
     * 0 and the notes at index 1.
     */
    private static ListState.SelectedItem entry(String id, String title, String notes) {
        ListState.SelectedItem item = new ListState.SelectedItem(id);
        item.getChildren().add(new Triple<>(ItemField.TITLE, title, 0));
        item.getChildren().add(new Triple<>(ItemField.NOTES, notes, 1));
        return item;
    }

    /** The hit ids in the order the search task reads them, one per entry. */
    private static List<String> ids(TreeMap<Integer, TreeMap<Integer, TreeMap<Integer, TreeMap<String, ArrayList<SearchEngine.SearchHit>>>>> hits) {
        // Walks the four TreeMap levels in their key order and keeps each server id only the first
        // time it is seen. An entry that matches in both title and notes therefore still appears
        // once.
        List<String> result = new ArrayList<>();
        for (TreeMap<Integer, TreeMap<Integer, TreeMap<String, ArrayList<SearchEngine.SearchHit>>>> a : hits.values())
            for (TreeMap<Integer, TreeMap<String, ArrayList<SearchEngine.SearchHit>>> b : a.values())
                for (TreeMap<String, ArrayList<SearchEngine.SearchHit>> c : b.values())
                    for (ArrayList<SearchEngine.SearchHit> list : c.values())
                        for (SearchEngine.SearchHit hit : list)
                            if (!result.contains(hit.getEntry().getItemIdOnServer())) result.add(hit.getEntry().getItemIdOnServer());
        return result;
    }

    @Test
    public void searchNarrowsTheCollectionBestMatchFirst() {
        List<ListState.SelectedItem> collection = Arrays.asList(
                entry("1", "The Matrix Reloaded", ""),
                entry("2", "Alien", "watched with the matrix fans"),
                entry("3", "Matrix", ""),
                entry("4", "Heat", ""));
        // With "matrix": "Matrix" (id 3) starts with the query; "The Matrix Reloaded" (id 1) holds
        // it as a later word; "Alien" (id 2) matches only in its notes. The flattened order is 3,
        // 1, 2.
        List<String> found = ids(new SearchEngine().search("matrix", collection));
        // Heat matches nowhere; a title starting with the query comes before a word inside a title.
        assertEquals(Arrays.asList("3", "1", "2"), found);

        // Every word of the query must occur in the same field.
        assertEquals(Arrays.asList("1"), ids(new SearchEngine().search("matrix reloaded", collection)));
        // A query of only spaces gives an empty result map, not a map of empty lists.
        assertTrue(new SearchEngine().search("   ", collection).isEmpty());
    }

    @Test
    public void searchHitRangesMarkEachOccurrence() {
        TreeMap<Integer, TreeMap<Integer, TreeMap<Integer, TreeMap<String, ArrayList<SearchEngine.SearchHit>>>>> hits =
                new SearchEngine().search("an", Arrays.asList(entry("9", "Banana", "")));
        // Takes the first entry at each of the four map levels, then the first hit in that list;
        // "Banana" is the only entry, so this is its title hit.
        SearchEngine.SearchHit hit = hits.firstEntry().getValue().firstEntry().getValue().firstEntry().getValue().firstEntry().getValue().get(0);
        assertEquals(ItemField.TITLE, hit.getField());
        assertEquals(2, hit.getRanges().size());
        // In "Banana", "an" starts at offsets 1 and 3: B0 a1 n2 a3 n4 a5. One range is marked for
        // each occurrence.
        assertEquals(1, hit.getRanges().get(0).getFirst());
        assertEquals(3, hit.getRanges().get(1).getFirst());
    }

    @Test
    public void savedFilterBecomesCurrentAndIsStored() {
        // FilterManager.INSTANCE is a singleton, so filters saved here stay visible to the other
        // filter tests through the same instance.
        FilterManager manager = FilterManager.INSTANCE;
        CollectionFilter filter = new CollectionFilter(FilterType2.USER_FILTER);
        filter.setSortKey("key-1");
        filter.setName("Unwatched");
        filter.setLoanedOut(YesNo.NO);
        filter.setEnabled(true);
        // saveFilter registers the filter, setCurrentFilter makes it current, and saveFilters runs
        // before the preference is read below.
        manager.saveFilter(filter);
        manager.setCurrentFilter(filter);
        manager.saveFilters();

        assertSame(filter, manager.getCurrentFilter());
        assertTrue(manager.getFilters().contains(filter));
        assertTrue(manager.getEnabledFilters().contains(filter));
        // The stored current filter names the saved filter by its sort key.
        assertEquals("key-1", AppSettings.INSTANCE.getPreferences().getString("CollectionCurrentFilter", null));

        // Saving a copy with the same sort key replaces the filter instead of adding one.
        CollectionFilter edited = new CollectionFilter(FilterType2.USER_FILTER);
        // copyFrom takes the sort key "key-1" too. Only the name differs, so saveFilter must match
        // on the key.
        edited.copyFrom(filter);
        edited.setName("Not watched");
        manager.saveFilter(edited);
        int count = 0;
        for (CollectionFilter f : manager.getFilters()) if (f.getSortKey().equals("key-1")) count++;
        assertEquals(1, count);

        // Deleting hides it from the drawer shortcuts; resetting leaves no filter applied.
        manager.selectFilter(edited);
        manager.resetCurrentFilter();
        assertFalse(manager.getEnabledFilters().contains(edited));
        // After the reset the current filter is a NO_FILTER object, distinct from the user filter
        // that was current before.
        assertEquals(FilterType2.NO_FILTER, manager.getCurrentFilter().getType());
        assertNotSame(filter, manager.getCurrentFilter());
    }

    @Test
    public void filterIsEmptyOnlyWithoutActiveCriteria() {
        CollectionFilter filter = new CollectionFilter(FilterType2.QUICK_FILTER);
        // A new quick filter has no criteria, so both the whole filter and a single field report
        // empty.
        assertTrue(filter.isEmpty());
        assertTrue(filter.isEmptyFor(FilterField.DIGITALCOPY));

        // A raised "not specified" flag with no values is an active criterion.
        filter.getDigitalCopy().setFlag(true);
        assertFalse(filter.isEmptyFor(FilterField.DIGITALCOPY));
        assertFalse(filter.isEmpty());
        // Only DIGITALCOPY is listed as active, because it is the one field whose flag was raised.
        assertEquals(Arrays.asList(FilterField.DIGITALCOPY), filter.getActiveFilterFields());

        // reset clears the flag again. The year range 1990 to 1999 is then the only criterion, and
        // it alone makes the filter non-empty.
        filter.getDigitalCopy().reset();
        filter.getYear().setMin(1990);
        filter.getYear().setMax(1999);
        assertFalse(filter.isEmpty());
    }

    @Test
    public void unnamedFiltersGetTheNextFreeNumber() {
        CollectionFilter first = new CollectionFilter(FilterType2.USER_FILTER);
        first.setSortKey("gen-1");
        // Passing null asks for a name for a filter not yet saved; the name is stored before first
        // is saved.
        first.setName(FilterManager.INSTANCE.generateFilterName(null));
        FilterManager.INSTANCE.saveFilter(first);
        String second = FilterManager.INSTANCE.generateFilterName(null);
        // Once first is saved, its name is taken, so the next generated name must differ from it.
        assertFalse(second.equals(first.getName()));
        // The name a filter already has stays free for that filter itself.
        assertEquals(first.getName(), FilterManager.INSTANCE.generateFilterName(first));
    }

}
