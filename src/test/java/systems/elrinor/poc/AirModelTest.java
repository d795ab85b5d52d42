/*
 * Tests AirModel, which folds polls of active talkgroups into a window of time cells and ranks
 * them, and AirSlots, which places ranked rows into a fixed number of display cells. Each AirModel
 * here has 3000 ms cells and a 40-cell window; onPoll takes a timestamp, and rows takes a query
 * time and a talkgroup filter. AirTg's recent and total counts come from its cell flags.
 * AirSlots.update returns the talkgroup held by each slot, keeping a talkgroup in its slot across
 * updates.
 */
package systems.elrinor.poc;

import static org.junit.Assert.*;

import java.util.List;
import java.util.stream.Collectors;
import kotlin.jvm.functions.Function1;
import org.junit.Test;
import ovh.adan.dmr.ServiceCallDispatcher;

public class AirModelTest {
    /**
     * The filter given to rows when no talkgroup is to be left out; count and one rows call use
     * lambdas instead.
     */
    private static final Function1<Object, Object> ALL = new ServiceCallDispatcher(7);   // keepAll, as rows() defaults
    private static final long CELL = 3000;

    private static AirModel.Entry e(int tg, String name, String call) { return new AirModel.Entry(tg, name, call); }
    private static AirModel.Entry e(int tg) { return e(tg, "", ""); }

    private static List<Integer> tgs(List<AirTg> rows) { return rows.stream().map(AirTg::getTg).collect(Collectors.toList()); }

    @Test public void rowsPutOnAirFirstThenRecentThenTotalThenNumber() {
        AirModel m = new AirModel(CELL, 40);
        for (int c = 0; c < 5; c++) m.onPoll(List.of(e(9)), c * CELL);      // busy long ago: total 5, recent 0
        m.onPoll(List.of(e(8)), 6 * CELL);
        m.onPoll(List.of(e(7), e(5), e(8)), 35 * CELL);                        // recent 1; 8 has total 2
        m.onPoll(List.of(e(214, "España", "EA1ABC")), 36 * CELL);
        m.onPoll(List.of(e(214), e(214)), 37 * CELL + 500);                    // empty name and call keep the last
        List<AirTg> rows = m.rows(37 * CELL + 600, ALL);
        // 214 is on air so it leads; 8, 5 and 7 each have one of the last ten cells, 8 wins on its
        // total of 2 and 5 comes before 7 by number; 9 has five cells but none recent.
        assertEquals(List.of(214, 8, 5, 7, 9), tgs(rows));
        AirTg top = rows.get(0);
        // Only talkgroups of the newest poll are on: 8 was polled about two cells before the
        // query, yet it is off.
        assertTrue(top.getOn() && !rows.get(1).getOn());
        assertEquals("España", top.getName());
        assertEquals("EA1ABC", top.getCall());
        assertEquals(2, top.getTotal());                                       // a repeated TG counts its cell once
        // Index 39 is the query's cell (37) and 38 the one before; 214 was not in cell 35.
        assertTrue(top.getCells()[39] && top.getCells()[38] && !top.getCells()[37]);
    }

    @Test public void countAndOnOnlyWhileFresh() {
        AirModel m = new AirModel(CELL, 40);
        m.onPoll(List.of(e(214), e(2141), e(91)), 0);
        // A poll counts for 4 cells: 11999 ms after it, 214 and 2141 pass the filter; at 12000 ms
        // nothing is left.
        assertEquals(2, m.count(4 * CELL - 1, tg -> (Integer) tg > 100));
        assertEquals(0, m.count(4 * CELL, tg -> true));
        assertFalse(m.rows(4 * CELL, ALL).get(0).getOn());
        // rows applies the filter as well: only 91 is under 100.
        assertEquals(List.of(91), tgs(m.rows(0, tg -> (Integer) tg < 100)));
    }

    @Test public void cellsLeaveTheWindow() {
        AirModel m = new AirModel(CELL, 40);
        m.onPoll(List.of(e(1)), 0);
        assertEquals(List.of(1), tgs(m.rows(39 * CELL, ALL)));                 // cell 0 is the oldest of 40
        assertTrue(m.rows(40 * CELL, ALL).isEmpty());
        m.onPoll(List.of(e(2)), 40 * CELL);                                    // the poll drops cell 0 and TG 1
        // The stored window has moved, so even a query time inside the old window finds nothing.
        assertTrue(m.rows(39 * CELL, ALL).isEmpty());
    }

    @Test public void recentCountsTheLastTenCellsTotalCountsAll() {
        boolean[] c = new boolean[40];
        c[0] = c[29] = c[30] = c[39] = true;
        AirTg t = new AirTg(1, "", false, "", c);
        // Recent looks only at indices 30 to 39, so c[29] falls outside it.
        assertEquals(2, t.getRecent());
        assertEquals(4, t.getTotal());
    }

    private static AirTg t(int tg, boolean on, int recent) {
        boolean[] c = new boolean[40];
        // Sets the newest cells, so the row's recent count equals the argument.
        for (int i = 0; i < recent; i++) c[39 - i] = true;
        return new AirTg(tg, "", on, "", c);
    }

    @Test public void slotsStayPutFreeGoneTalkgroupsAndOnlyOnAirEvicts() {
        AirSlots s = new AirSlots(3);
        AirTg a = t(10, true, 3), b = t(20, false, 2), c = t(30, false, 0);
        // Slot order follows the first fill; later updates leave 20 and 30 where they are whatever
        // the row order.
        assertArrayEquals(new Integer[]{40, 20, 30}, s.update(List.of(t(40, false, 1), b, c)));
        assertArrayEquals(new Integer[]{10, 20, 30}, s.update(List.of(c, b, a)));    // 40 gone: 10 reuses its cell
        // 50 is off air and every slot is taken, so it is left out even though its recent count is
        // the highest.
        assertArrayEquals(new Integer[]{10, 20, 30}, s.update(List.of(a, b, c, t(50, false, 5))));
        // 60 is on air and replaces 30, the off-air slot with the fewest recent cells; 10 is on
        // air and stays.
        assertArrayEquals(new Integer[]{10, 20, 60}, s.update(List.of(a, b, c, t(60, true, 1))));
        // a tie evicts the lowest cell; with every cell on air the newcomer gets none
        assertArrayEquals(new Integer[]{10, 70, 60}, s.update(List.of(a, t(20, false, 1), t(60, false, 1), t(70, true, 1))));
        assertArrayEquals(new Integer[]{10, 70, 60}, s.update(List.of(a, t(70, true, 1), t(60, true, 1), t(80, true, 9))));
    }
}
