/*
 * Checks that the listener container keeps receiving after its embedded ActiveMQ broker stops and
 * starts again. One message goes through before the restart and one after, and both must reach the
 * listener in order while the container stays running.
 */
package ru.torrario.util.spring.jms;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.util.backoff.FixedBackOff;
import org.testng.annotations.Test;

public class CustomMessageListenerContainerTest {

    private static BrokerService startBroker() throws Exception {
        BrokerService broker = new BrokerService();
        broker.setBrokerName("listenerTest");
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.start();
        broker.waitUntilStarted();
        return broker;
    }

    /**
     * Polls every 50 ms for up to 200 rounds, about 10 seconds, and returns quietly on timeout;
     * the final list assertion reports any shortfall.
     */
    private static void awaitSize(List<String> received, int size) throws InterruptedException {
        for (int i = 0; i < 200 && received.size() < size; i++) Thread.sleep(50);
    }

    @Test
    public void receivesAgainAfterTheBrokerRestarts() throws Exception {
        BrokerService broker = startBroker();
        // create=false makes the vm transport connect only to the broker already running, instead
        // of starting a new embedded broker of its own.
        ActiveMQConnectionFactory connectionFactory = new ActiveMQConnectionFactory("vm://listenerTest?create=false");
        List<String> received = new CopyOnWriteArrayList<>();
        CustomMessageListenerContainer container = new CustomMessageListenerContainer();
        container.setConnectionFactory(connectionFactory);
        container.setDestinationName("test.queue");
        // JMSException is wrapped because the listener's onMessage method cannot throw checked
        // exceptions.
        container.setMessageListener((javax.jms.MessageListener) message -> {
            try {
                received.add(((TextMessage) message).getText());
            } catch (javax.jms.JMSException ex) {
                throw new IllegalStateException(ex);
            }
        });
        // A fixed 200 ms back-off with Long.MAX_VALUE attempts keeps the container retrying the
        // connection while the broker is down.
        container.setBackOff(new FixedBackOff(200, Long.MAX_VALUE));
        container.setReceiveTimeout(100);
        container.afterPropertiesSet();
        container.start();
        try {
            new JmsTemplate(connectionFactory).convertAndSend("test.queue", "before");
            awaitSize(received, 1);

            broker.stop();
            broker.waitUntilStopped();
            // The pause leaves the container time to notice the lost connection before the new
            // broker comes up.
            Thread.sleep(500);
            broker = startBroker();
            new JmsTemplate(connectionFactory).convertAndSend("test.queue", "after");
            awaitSize(received, 2);
            assertTrue(container.isRunning());
        } finally {
            // Shuts the container down before stopping the broker, including when an assertion
            // fails.
            container.shutdown();
            broker.stop();
        }
        assertEquals(received, List.of("before", "after"));
    }
}
