/* Stand-in for React Native's HeadlessJsTaskContext: one per ReactContext; gives each started task
 * an id and knows which tasks run. The real one also runs the task in JS. */
package com.facebook.react.jstasks;

import com.facebook.react.bridge.ReactContext;

import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class HeadlessJsTaskContext {
    private static final Map<ReactContext, HeadlessJsTaskContext> INSTANCES = new WeakHashMap<>();
    private final AtomicInteger mLastTaskId = new AtomicInteger();
    private final Set<Integer> mActiveTasks = ConcurrentHashMap.newKeySet();

    public static synchronized HeadlessJsTaskContext getInstance(ReactContext context) {
        return INSTANCES.computeIfAbsent(context, c -> new HeadlessJsTaskContext());
    }

    public int startTask(HeadlessJsTaskConfig taskConfig) {
        int taskId = mLastTaskId.incrementAndGet();
        mActiveTasks.add(taskId);
        return taskId;
    }

    public void finishTask(int taskId) {
        mActiveTasks.remove(taskId);
    }

    public boolean hasActiveTasks() {
        return !mActiveTasks.isEmpty();
    }
}
