/*
 * Runs a list of TaskItem objects one after another: each task's work is started, then its
 * isFinish is polled every 10 ms until it reports done or cancel sets the volatile flag, which
 * also skips the rest of the list.
 */
package com.garvavio.rockycapture;

import java.util.ArrayList;
import java.util.List;

public class TaskQueue {

    public interface TaskItem {
        void work();
        boolean isFinish();
    }

    private Thread thread = new Thread(new Runnable() {
        @Override
        public void run() {
            // size() is read again on each pass, so tasks added while the list runs are still
            // reached.
            for(int i = 0; i < tasks.size(); i++ ){
                TaskItem task = tasks.get(i);
                task.work();
                while (!task.isFinish() && !toCancel) {
                    sleepms(10);
                }
                if(toCancel){
                    break;
                }
            }
        }
    });

    private void sleepms(int ms)
    {
        try {
            Thread.sleep(ms);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    private List<TaskItem> tasks = new ArrayList<>();
    private volatile boolean toCancel = false;

    public void addTask(TaskItem task)
    {
        tasks.add(task);
    }

    public void addTask(int pos, TaskItem task)
    {
        tasks.add(pos,task);
    }

    public void run()
    {
        toCancel = false;
        // Calling run on the Thread object runs the loop on the caller's thread, so this returns
        // only when the list ends or is cancelled.
        thread.run();
    }

    public void cancel()
    {
        toCancel = true;
        try {
            thread.join();
        }catch (InterruptedException ex){
            ex.printStackTrace();
        }
    }

}
