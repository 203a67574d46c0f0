/*
 * Sets the thread pool that runs the application's scheduled tasks.
 */
package io.valrirex.valrirex_job_analysis.Configure;

import java.util.concurrent.Executors;

import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;

@Configuration
public class ScheduleConfig implements SchedulingConfigurer {
    @Override
    public void configureTasks(ScheduledTaskRegistrar scheduledTaskRegistrar) {
        // Ten threads let up to ten scheduled tasks run at once, instead of Spring's default
        // single scheduler thread.
        scheduledTaskRegistrar.setScheduler(Executors.newScheduledThreadPool(10));
    }
}
