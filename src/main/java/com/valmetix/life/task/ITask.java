/*
 * Callback contract with one argument-less method for a unit of work.
 */
package com.valmetix.life.task;

public interface ITask {
    void task();
}
