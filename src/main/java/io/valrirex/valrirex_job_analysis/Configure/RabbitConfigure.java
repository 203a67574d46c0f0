/*
 * Declares four durable RabbitMQ queues as Spring beans, each named by a public constant so other
 * code can refer to the same queue name. The broker creates any missing queue when the application
 * connects.
 */
package io.valrirex.valrirex_job_analysis.Configure;

import org.springframework.amqp.core.Queue;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class RabbitConfigure {

    /**
     * Constant names and queue names do not always match: VALRIREX_ADDRESS_QUEUE maps to
     * "valrirex_balance_queue".
     */
    public static final String VALRIREX_BLOCK_QUEUE = "valrirex_block_queue";
    public static final String VALRIREX_RECEIPT_QUEUE = "valrirex_receipt_queue";
    public static final String VALRIREX_ADDRESS_QUEUE = "valrirex_balance_queue";
    public static final String VALRIREX_BALANCE_ADDRESS_QUEUE = "valrirex_balance_address_queue";

    @Bean
    Queue block_queue() {
        // The second argument marks the queue durable, so it survives a broker restart.
        return new Queue(VALRIREX_BLOCK_QUEUE,true);
    }

    @Bean
    Queue address_queue() {
        return new Queue(VALRIREX_ADDRESS_QUEUE,true);
    }

    @Bean
    Queue receipt_queue() {
        return new Queue(VALRIREX_RECEIPT_QUEUE,true);
    }

    @Bean
    Queue balance_queue() {
        return new Queue(VALRIREX_BALANCE_ADDRESS_QUEUE,true);
    }
}
