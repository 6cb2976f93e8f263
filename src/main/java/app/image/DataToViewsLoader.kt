/*
 * Binds queued data to groups of views on one background thread. enqueueData stores a DataHolder
 * in viewDataMap under the container's hash and appends the container to pendingViews. The loader
 * thread polls that queue, removes the matching data from the map, and passes it to the
 * ViewBinder, first to format it and then to render it. Both collections are shared with callers
 * and guarded by synchronizing on viewDataMap. Each pass first blocks in controller.await(), so
 * the Gate that pauseController opens and resumeController closes decides when work proceeds.
 * stopLoading ends the thread, and the next enqueueData starts a fresh one.
 */
package app.image

import android.content.Context
import android.util.Log
import android.view.View
import app.util.Gate
import java.lang.ref.WeakReference
import java.util.HashMap
import java.util.LinkedList
import java.util.Queue

class DataToViewsLoader (private val listener: ViewBinder){

    /**
     * Null means no loader thread is running; ensureThreadRunning starts one only in that case.
     */
    private var loaderThread: Thread? = null
    private var stopped: Boolean = false
    private var pendingClear = false

    private val controller = Gate(false)
    private val viewDataMap: HashMap<Int, DataHolder?>
    private val pendingViews: Queue<ViewsContainer?>

    interface LoadControl {
        fun pause()
        fun resume()
    }

    init {
        viewDataMap = HashMap()
        pendingViews = LinkedList()
        // The loader thread starts as soon as the object is constructed.
        startLoaderThread()
    }

    private fun ensureThreadRunning() {
        if(loaderThread == null) {
            stopped = false
            startLoaderThread()
        }
    }

    private fun startLoaderThread() {
        loaderThread = Thread(object:Runnable {
            override fun run() {

                while(!stopped) {

                    try {
                        controller.await()
                    } catch(e:InterruptedException) {
                        break
                    }

                    if(stopped) {
                        break
                    }

                    // With nothing waiting, the thread sleeps 400 ms and checks again instead of
                    // blocking.
                    if(viewDataMap.size == 0) {
                        try {
                            Thread.sleep(400)
                        } catch(e:InterruptedException) {
                            // ignore wakeups
                        }
                        continue
                    }

                    var viewsContainerToLoadData:ViewsContainer? = null
                    var dataContainer:DataHolder? = null

                    synchronized(viewDataMap) {
                        viewsContainerToLoadData = pendingViews.poll()

                        if(viewsContainerToLoadData != null) {
                            // Keys are container hash codes, so containers whose first views share
                            // a hash, or containers with no views (hash -1), share one slot.
                            dataContainer = viewDataMap[viewsContainerToLoadData!!.hashCode()]

                            if(dataContainer != null) {
                                viewDataMap.remove(viewsContainerToLoadData!!.hashCode())
                            }
                        }
                    }

                    // When every view in the container has been collected, the container is
                    // emptied and skipped; its data was already taken out of the map above.
                    if(viewsContainerToLoadData == null || viewsContainerToLoadData!!.clearIfEmpty()) {
                        Log.e("MyMoviesDebug", "DataToViewsLoader.dataLoadingThread: viewsContainerToLoadData is null or cleared.")
                    } else if(dataContainer == null) {
                        Log.e("MyMoviesDebug", "DataToViewsLoader.dataLoadingThread: dataContainer is null.")
                    } else {
                        listener.formatData(dataContainer!!, viewsContainerToLoadData!!.key)

                        // If enqueueData queued the same container again while formatData ran, a
                        // newer entry is in the map. In that case only this data's callback
                        // onLoaded runs and rendering is skipped, so the newer data is the one
                        // that gets drawn.
                        var notAlreadyQueued = false
                        synchronized(viewDataMap) {
                            notAlreadyQueued = !viewDataMap.containsKey(viewsContainerToLoadData!!.hashCode())
                            if(!notAlreadyQueued) {
                                (dataContainer!!.value as DataHolder.LoadCallback?)?.onLoaded()
                            }
                        }

                        if(notAlreadyQueued) {
                            listener.renderView(viewsContainerToLoadData!!, dataContainer!!)
                        }
                    }

                    if(stopped) {
                        break
                    }
                }

            }

        })

        loaderThread!!.start()
    }

    fun pauseController() {
        controller.open()
    }

    fun suspendLoading() {
        pauseController()
    }

    fun resumeController() {
        controller.close()
    }

    fun enqueueData(data:DataHolder.LoadCallback, viewsContainer : ViewsContainer) {
        synchronized(viewDataMap) {
            // Removing before adding replaces older data and moves the container to the tail, so
            // each container is queued once, with only its latest data.
            viewDataMap.remove(viewsContainer.hashCode())
            viewDataMap.put(viewsContainer.hashCode(), DataHolder(data))

            pendingViews.remove(viewsContainer)
            pendingViews.add(viewsContainer)
        }

        // Starts a new thread if stopLoading has cleared the old one.
        ensureThreadRunning()

        if(pendingClear) {
            pauseController()
            pendingClear = false
        }
    }

    /**
     * The old thread stops at its next stopped check, possibly after finishing its current item.
     * Clearing the reference lets ensureThreadRunning start a replacement.
     */
    fun stopLoading() {
        if(loaderThread != null) {
            markStopped()
            pauseController()
            loaderThread = null
        }
    }

    fun markStopped() {
        stopped = true
    }

    interface ViewBinder {
        fun formatData(data:DataHolder, key: String?):String?
        fun renderView(viewsContainer : ViewsContainer, dataContainer:DataHolder):String?
    }

    class DataHolder (val value2: Any?) {

        val value: Any?
            get() = value2

        interface LoadCallback {
            fun onLoaded()
        }
    }

    class ViewsContainer(val key: String? = null) {

        private val viewRefs: HashMap<Int, WeakReference<View>>
        /**
         * Taken from the first view added; hashCode returns it, or -1 if no view has been added.
         */
        private var cachedHash : Int? = null

        val context: Context?
            get() {
                // first() throws on an empty map, so this getter needs at least one addView call
                // first.
                val view = viewRefs.entries.first().value.get()
                return view?.context
            }

        init {
            viewRefs = HashMap()
        }

        fun findView(id: Int): View? {
            val viewRef = viewRefs[id]

            return viewRef?.get()
        }

        /**
         * Returns true and drops all references only when every view has been collected; a
         * container with no views also counts as cleared.
         */
        fun clearIfEmpty(): Boolean {
            for(entry in viewRefs.entries) {
                val viewRef = entry.value

                if(viewRef.get() != null) {
                    return false
                }
            }

            viewRefs.clear()
            return true
        }

        /**
         * Views are keyed by id, so adding another view with the same id replaces the earlier one;
         * returns this for chaining.
         */
        fun addView(view: View): ViewsContainer {
            if(viewRefs.isEmpty()) {
                cachedHash = view.hashCode()
            }

            viewRefs[view.id] = WeakReference(view)
            return this
        }

        /**
         * Equality is identity, while hashCode follows the first view. The queue's remove
         * therefore matches only the same instance, but a map lookup matches any container with
         * the same hash.
         */
        public override fun equals (other : Any?) : Boolean {
            return super.equals(other)
        }

        public override fun hashCode () : Int {
            if(cachedHash == null) {
                return -1
            }

            return cachedHash as Int
        }
    }
}
