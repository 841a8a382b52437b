/*
 * Checks that SignalingArrayList and SignalingHashMap dispatch one list per change on their add
 * and remove signals, holding exactly the elements or values that changed. Changes that change
 * nothing dispatch nothing. TestSupport.record collects the dispatched lists in order.
 */
package pl.evdedex.avanti.google.play.signal.collection;

import static org.junit.Assert.assertEquals;
import static pl.evdedex.avanti.google.play.TestSupport.record;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignalingCollectionsTest {

	@Test
	public void listDispatchesWhatWasAddedAndRemoved() {
		SignalingArrayList<String> list = new SignalingArrayList<String>();
		List<List<String>> added = record(list.getAddSignal());
		List<List<String>> removed = record(list.getRemoveSignal());

		list.add("a");
		list.addAll(Arrays.asList("b", "c"));
		// The empty addAll here, the removal of "absent" and the second clear add no dispatches,
		// as the expected lists show.
		list.addAll(Collections.<String>emptyList());
		list.remove("b");
		list.remove("absent");
		// After "b" is removed the list is [a, c], so index 0 removes "a". Later, removeAll
		// dispatches both copies of "d" in one list, and clear dispatches the remaining "c".
		list.remove(0);
		list.addAll(Arrays.asList("d", "d"));
		list.removeAll(Arrays.asList("d", "absent"));
		list.clear();
		list.clear();

		assertEquals(Arrays.asList(Arrays.asList("a"), Arrays.asList("b", "c"), Arrays.asList("d", "d")), added);
		assertEquals(Arrays.asList(Arrays.asList("b"), Arrays.asList("a"), Arrays.asList("d", "d"), Arrays.asList("c")), removed);
	}

	@Test
	public void mapDispatchesBatchesOfValues() {
		SignalingHashMap<String, Integer> map = new SignalingHashMap<String, Integer>();
		List<List<Integer>> added = record(map.getAddSignal());
		List<List<Integer>> removed = record(map.getRemoveSignal());

		map.put("one", 1);
		SignalingHashMap<String, Integer> batch = new SignalingHashMap<String, Integer>();
		batch.put("two", 2);
		batch.put("three", 3);
		map.putAll(batch);
		map.remove("absent");
		// removeAll takes keys and dispatches only the values it actually removed, here just 1.
		map.removeAll(Arrays.asList("one", "absent"));
		map.clear();

		assertEquals(2, added.size());
		assertEquals(Arrays.asList(1), added.get(0));
		// The two values in a batch arrive in HashMap iteration order, which is unspecified, so
		// they are sorted before comparing.
		assertEquals(Arrays.asList(2, 3), sorted(added.get(1)));
		assertEquals(2, removed.size());
		assertEquals(Arrays.asList(1), removed.get(0));
		assertEquals(Arrays.asList(2, 3), sorted(removed.get(1)));
	}

	private static List<Integer> sorted(List<Integer> values) {
		List<Integer> copy = new ArrayList<Integer>(values);
		Collections.sort(copy);
		return copy;
	}
}
