/*
 * Base for auth view-models: subclasses publish to state, exposed read-only through liveState, and
 * start work with executeTask, which cancels the previous job before launching the new one in
 * viewModelScope.
 */
package mob.exchange.tech.conn.fragments.auth

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

open class BaseAuthViewModel<T> : ViewModel() {

    open val state = MutableLiveData<T>()
    protected var currentJob: Job? = null

    protected fun executeTask(action: suspend CoroutineScope.() -> Unit) {
        currentJob?.cancel()
        currentJob = viewModelScope.launch(block = action)
    }

    open fun cancelTask() {
        currentJob?.cancel()
    }

    fun liveState(): LiveData<T> {
        return state
    }
}
