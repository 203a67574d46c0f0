/*
 * Sets up two Spring thread pools for `@Async` work, named by prefix for block analysis and
 * receipt analysis. Both start with 10 core threads and add threads up to 30 only after the queue
 * is full. Both wait for queued work to finish when the application shuts down.
 */
package io.valrirex.valrirex_job_analysis.Configure;

import java.util.concurrent.ThreadPoolExecutor;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.task.TaskExecutor;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

@Configuration
@EnableAsync
public class AsyncConfig {

    @Bean
    public TaskExecutor taskBlockExecutor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(10);
        executor.setMaxPoolSize(30);
        executor.setQueueCapacity(30);
        executor.setKeepAliveSeconds(60);
        executor.setThreadNamePrefix("analysis-block-");
        // When all 30 threads are busy and the queue is full, the submitting thread runs the task
        // itself, which slows the producer instead of discarding the task.
        executor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
        //finish pending tasks on shutdown
        executor.setWaitForTasksToCompleteOnShutdown(true);
        return executor;
    }

    @Bean
    public TaskExecutor taskReceiptExecutor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(10);
        executor.setMaxPoolSize(30);
        // This pool queues 31 tasks before it grows past its core threads, where the block pool
        // queues 30.
        executor.setQueueCapacity(31);
        executor.setKeepAliveSeconds(60);
        executor.setThreadNamePrefix("analysis-receipt-");
        executor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
        //finish pending tasks on shutdown
        executor.setWaitForTasksToCompleteOnShutdown(true);
        return executor;
    }
}
