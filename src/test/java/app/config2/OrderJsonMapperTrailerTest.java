/*
 * Checks that OrderJsonMapper.parseOrderString gives the vehicle the plate under "kennzeichen" and
 * the trailer the one under "anhknz", without either one overwriting the other.
 */
package app.config2;

import static org.junit.Assert.assertEquals;

import com.bosch.app.cosa.model.OrderModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OrderJsonMapperTrailerTest {

    @Test
    public void trailerAndVehicleKeepTheirOwnPlates() throws Exception {
        OrderModel order = new OrderJsonMapper("").parseOrderString(
                "{\"ta_id\":\"1\",\"a_id\":\"2\",\"kennzeichen\":\"M-XY 1234\",\"anhknz\":\"M-AH 77\",\"anhtyp\":\"Tieflader\",\"tels\":[]}");

        assertEquals("M-XY 1234", order.getFahrzeug().getKennzeichen());
        assertEquals("M-AH 77", order.getAnhaengerModel().getKennzeichen());
    }
}
