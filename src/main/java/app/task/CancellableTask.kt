package app.task

/**
 * The cancel flag of a task.
 */
class CancellableTask(var canceled: Boolean)
