package ir.dorravo.runtime

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Scheduler
import ir.dorravo.utils.log.MetrixLogger
import io.reactivex.rxjava3.schedulers.Schedulers as RxSchedulers

internal abstract class Task(private val block: () -> Unit) : () -> Unit {
    override fun invoke() = block()
}

internal object Schedulers {
    /** One thread for all of the SDK's state, so that its stores need no locks. */
    val cpuThread: Scheduler = RxSchedulers.single()
    val debounceThread: Scheduler = RxSchedulers.computation()
}

/** Runs tasks on cpuThread, or where their conditions complete; a failure is logged. */
internal object TaskExecutor {
    fun execute(task: () -> Unit) {
        Schedulers.cpuThread.scheduleDirect { runLogged(task) }
    }

    fun execute(conditions: Completable, task: () -> Unit) {
        conditions.subscribe { runLogged(task) }
    }

    fun <T : Any> execute(source: Observable<T>, task: (T) -> Unit) {
        source.subscribe { runLogged { task(it) } }
    }

    private fun runLogged(task: () -> Unit) = try {
        task()
    } catch (e: Exception) {
        MetrixLogger.warn("TaskExecutor", "Task failed", "Error" to e)
    }
}
