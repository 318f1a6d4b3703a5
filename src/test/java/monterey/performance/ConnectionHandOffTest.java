package monterey.performance;

import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

public class ConnectionHandOffTest {

    @DataProvider
    public Object[][] brokerTypes() {
        // Each row runs the test once against that broker type.
        return new Object[][] { { "activemq" }, { "qpid" } };
    }

    /** ConnectionTest ends only once the second consumer has taken a message left on the actor's queue. */
    @Test(dataProvider = "brokerTypes", timeOut = 60000)
    public void testSecondConsumerTakesOverActorQueue(String brokerType) throws Exception {
        // The single argument picks the broker type; past 60 seconds the test fails.
        ConnectionTest.main(new String[] { brokerType });
    }
}
