/*
 * Tests the trade server's rules through the terminal. Each request goes out through
 * tradeRequestSend, and its result is read from what Publisher delivers on channel 27 for that
 * request id. Volumes use the long scale of 100000000 per lot. The tests rely on the server's
 * starting symbols, prices, positions and balance, and some asserted numbers follow from them.
 */
package net.syronix.metatrader5.terminal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import net.syronix.metatrader5.Screens;
import net.syronix.metatrader5.types.HistoryPosition;
import net.syronix.metatrader5.types.TradeAction;
import net.syronix.metatrader5.types.TradeResult;
import net.syronix.stubs.TradeServer;
import net.syronix.ui.Publisher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import unnamed.PublisherCallback;

@RunWith(RobolectricTestRunner.class)
public class TradeRulesTest {
    /** Sends the request and returns the result published for it on channel 27. */
    private TradeResult send(TradeAction request) {
        TradeResult[] result = new TradeResult[1];
        int[] id = new int[1];
        // A result for another request leaves the held value unchanged, so only the reply whose id
        // matches this request is kept.
        PublisherCallback callback = (retcode, requestId, data) -> result[0] = requestId == id[0] ? (TradeResult) data : result[0];
        Publisher.subscribe(27, callback);
        id[0] = Terminal.getInstance().tradeRequestSend(request);
        // The reply is expected while the main looper idles, after the id has been stored.
        Screens.idle();
        // Unsubscribing keeps later sends from writing into this call's array.
        Publisher.unsubscribe(27, callback);
        // Null if no matching result arrived while the looper idled.
        return result[0];
    }

    private static TradeAction request(int action, String symbol, int type, long volume, double price) {
        TradeAction request = new TradeAction();
        request.action = action;
        request.symbol = symbol;
        request.type = type;
        request.volume = volume;
        request.price = price;
        return request;
    }

    @Test
    public void volumeMustKeepTheSymbolsLimitsAndStep() {
        // 500000 is 0.005 lot, 1500000 is 0.015 lot and 20000000000 is 200 lots, and each gets the
        // same rejection code. So does a 0.2 lot close of the first position. A volume of 2000000,
        // 0.02 lot, is accepted with 10009.
        assertEquals(10014, send(request(3, "USDJPY", 0, 500000, 0)).retcode);
        assertEquals(10014, send(request(3, "USDJPY", 0, 1500000, 0)).retcode);
        assertEquals(10014, send(request(3, "USDJPY", 0, 20000000000L, 0)).retcode);
        TradeAction close = request(3, "EURUSD", 1, 20000000, 0);
        close.position = TradeServer.get().positions().get(0).id;
        close.setFlag(TradeAction.FLAG_CLOSE);
        assertEquals(10014, send(close).retcode);
        assertEquals(10009, send(request(3, "USDJPY", 0, 2000000, 0)).retcode);
    }

    @Test
    public void instantExecutionRequotesBeyondTheDeviation() {
        TradeAction buy = request(2, "EURUSD", 0, 1000000, 1.08524);
        buy.deviation = 2;
        TradeResult requote = send(buy);
        assertEquals(10004, requote.retcode);
        // With deviation 2, the request at 1.08524 is answered with the current ask 1.08527, three
        // points away. Deviation 3 covers the gap, and the order fills at that ask.
        assertEquals(1.08527, requote.ask, 1e-9);
        buy.deviation = 3;
        TradeResult done = send(buy);
        assertEquals(10009, done.retcode);
        assertEquals(1.08527, done.price, 1e-9);
    }

    @Test
    public void requestExecutionTakesOnlyTheQuotesGivenWithinTheirWindow() {
        assertEquals(10021, send(request(1, "GBPUSD", 0, 1000000, 1.26449)).retcode);
        // Action 0 asks for quotes. After that, a price other than the quoted one is refused with
        // a different code from the one given before any quotes were requested.
        assertEquals(10005, send(request(0, "GBPUSD", 0, 0, 0)).retcode);
        assertEquals(10015, send(request(1, "GBPUSD", 0, 1000000, 1.26431)).retcode);
        // Moving the main looper's clock six seconds ahead takes the test past the window the
        // quote was given for, so the first refusal comes back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(10021, send(request(1, "GBPUSD", 0, 1000000, 1.26449)).retcode);
    }

    @Test
    public void closeByAndPartialClosesGatherIntoTheHistory() {
        // Opens a 0.04 lot sell for position 1001 to close by. That close-by plus two 0.03 lot
        // closes use up the buy's 0.1 lot.
        send(request(3, "EURUSD", 1, 4000000, 0));
        TradeAction by = request(9, "EURUSD", 0, 0, 0);
        by.position = 1001;
        by.positionBy = TradeServer.get().positions().get(1).id;
        assertEquals(10009, send(by).retcode);
        assertEquals(10012.08, TradeServer.get().account.balance, 1e-6);
        TradeAction close = request(3, "EURUSD", 1, 3000000, 0);
        close.position = 1001;
        close.setFlag(TradeAction.FLAG_CLOSE);
        // The same 0.03 lot close is sent twice with a new tick between them, so the buy closes in
        // pieces at two prices.
        send(close);
        TradeServer.get().pushTick("EURUSD", 1.08612, 1.08627);
        send(close);

        List<HistoryPosition> history = new ArrayList<>();
        Terminal.getInstance().tradeHistoryGet(history);
        assertEquals(2, history.size());
        HistoryPosition sell = history.get(1);
        // The sell that was closed by the buy carries no profit of its own.
        assertEquals(1, sell.type);
        assertEquals(0, sell.profit, 1e-9);
        HistoryPosition buy = history.get(0);
        assertEquals(10000000, buy.openVolume);
        assertEquals(10000000, buy.closeVolume);
        // 0.07 lot closed at 1.08512 (0.04 by the sell and 0.03 by the first close) and 0.03 at
        // 1.08612 give (7.59584 + 3.25836) / 10 = 1.08542.
        assertEquals((1.08512 * 7 + 1.08612 * 3) / 10, buy.closePrice, 1e-9);
        // The buy's profit is the sum of its three pieces: 12.08 + 9.06 + 12.06 = 33.20.
        assertEquals(12.08 + 9.06 + 12.06, buy.profit, 1e-6);
    }
}
