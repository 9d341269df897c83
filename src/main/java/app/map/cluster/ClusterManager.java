/*
 * Keeps map items in a pluggable Algorithm and turns them into clusters on a background AsyncTask
 * for the current zoom, passing each result to the renderer on the main thread. Camera idle events
 * decide when to re-cluster: on every move if the algorithm asks for it, otherwise only when the
 * zoom changes. Item edits and cluster reads both hold the algorithm's own lock, while a separate
 * read-write lock serializes replacing the running task. Marker and info-window clicks are
 * forwarded to the MarkerManager.
 */
package app.map.cluster;

import algo.Algorithm;
import algo.AlgorithmBase;
import algo.NonHierarchicalDistanceBasedAlgorithm;
import algo.PreCachingAlgorithm;
import algo.SynchronizedAlgorithm;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;

import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import markers.MarkerManager;

import rendering.ClusterRenderer;
import rendering.DefaultClusterRenderer;

/**
 * Groups {@link ClusterItem}s into clusters on the map.
 * <p/>
 * Clusters are calculated by the {@link Algorithm} for the current zoom level on a background
 * thread, and the results are handed to the {@link ClusterRenderer}.
 */
public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraIdleListener,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {

    /**
     * Two marker collections are created from this manager; setRenderer clears both before
     * swapping renderers.
     */
    private final MarkerManager markerManager;
    private final MarkerManager.Collection markerCollection;
    private final MarkerManager.Collection alternateMarkerCollection;

    private ClusterRenderer<T> renderer;

    private GoogleMap map;
    /**
     * Set only in the zoom-only branch of onCameraIdle. Null means the first idle always
     * re-clusters.
     */
    private CameraPosition lastCameraPosition;

    private Algorithm<T> algorithm;
    /**
     * Only its write lock is used, so concurrent requestClustering calls cannot cancel and replace
     * clusterTask at the same time.
     */
    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Starts as an unexecuted task, so the first requestClustering cancels a task that never ran.
     */
    private ClusterTask clusterTask;

    private OnClusterItemClickListener<T> itemClickListener;
    private OnClusterItemInfoWindowClickListener<T> infoWindowClickListener;

    public ClusterManager(Context context, GoogleMap map) {
        this(context, map, new MarkerManager(map));
    }

    public ClusterManager(Context context, GoogleMap map, MarkerManager markerManager) {
        this.map = map;
        this.markerManager = markerManager;
        markerCollection = markerManager.newCollection();
        alternateMarkerCollection = markerManager.newCollection();
        // Default renderer; onAdd is called once construction has finished.
        renderer = new DefaultClusterRenderer<>(context, map, this);
        // Default stack: distance-based clustering, wrapped by a pre-caching layer, wrapped by a
        // synchronized layer.
        algorithm =
                new SynchronizedAlgorithm<>(new PreCachingAlgorithm<>(
                        new NonHierarchicalDistanceBasedAlgorithm<T>()));
        clusterTask = new ClusterTask();
        renderer.onAdd();
    }

    @Override
    public void onCameraIdle() {
        // The renderer sees the idle event before the algorithm is updated and clustering is
        // requested.
        if (renderer instanceof GoogleMap.OnCameraIdleListener) {
            ((GoogleMap.OnCameraIdleListener) renderer).onCameraIdle();
        }
        algorithm.onCameraChange(map.getCameraPosition());
        if (algorithm.shouldReclusterOnMapMovement()) {
            // Re-cluster if we need to.
            requestClustering();
        } else {
            // Otherwise re-cluster only when the zoom level has changed.
            if (lastCameraPosition == null || lastCameraPosition.zoom != map.getCameraPosition().zoom) {
                lastCameraPosition = map.getCameraPosition();
                requestClustering();
            }
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        return getMarkerManager().onMarkerClick(marker);
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        getMarkerManager().onInfoWindowClick(marker);
    }

    /**
     * Returns the algorithm's result and does not request clustering itself; call
     * requestClustering to update the map.
     */
    public boolean removeItem(T item) {
        AlgorithmBase<T> current = getAlgorithm();
        current.lock();
        try {
            return current.removeItem(item);
        } finally {
            current.unlock();
        }
    }

    public void clearItems() {
        AlgorithmBase<T> current = getAlgorithm();
        current.lock();
        try {
            current.clearItems();
        } finally {
            current.unlock();
        }
    }

    /**
     * Runs the clustering algorithm in a background thread and then re-paints when results come back.
     */
    public void requestClustering() {
        lock.writeLock().lock();
        try {
            // With cancel(true), a running task may be interrupted, and a cancelled AsyncTask
            // skips onPostExecute, so stale clusters are never rendered.
            clusterTask.cancel(true);
            clusterTask = new ClusterTask();
            // Runs on the shared thread pool, passing the current zoom as the task's only
            // parameter.
            clusterTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, map.getCameraPosition().zoom);
        } finally {
            lock.writeLock().unlock();
        }
    }

    public AlgorithmBase<T> getAlgorithm() {
        return algorithm;
    }

    /**
     * Sets algorithm used for clustering. Items of the previous algorithm are carried over.
     */
    public void setAlgorithm(Algorithm<T> algorithm) {
        // Locks the new algorithm, then the old one, while items are copied across. The new
        // algorithm is installed before the copy finishes, so a task reading it waits on its lock.
        algorithm.lock();
        try {
            AlgorithmBase<T> old = getAlgorithm();
            this.algorithm = algorithm;
            if (old != null) {
                old.lock();
                try {
                    algorithm.addItems(old.getItems());
                } finally {
                    old.unlock();
                }
            }
        } finally {
            algorithm.unlock();
        }
        // Gives a movement-sensitive algorithm the current camera before the first run.
        if (this.algorithm.shouldReclusterOnMapMovement()) {
            this.algorithm.onCameraChange(map.getCameraPosition());
        }
        requestClustering();
    }

    public MarkerManager.Collection getMarkerCollection() {
        return markerCollection;
    }

    public MarkerManager.Collection getAlternateMarkerCollection() {
        return alternateMarkerCollection;
    }

    public MarkerManager getMarkerManager() {
        return markerManager;
    }

    /**
     * Detaches listeners and markers from the old renderer, removes it, then adds the new one.
     * Cluster-level listeners are reset to null, and the stored item listeners are reapplied
     * before re-clustering.
     */
    public void setRenderer(ClusterRenderer<T> view) {
        renderer.setOnClusterClickListener(null);
        renderer.setOnClusterItemClickListener(null);
        markerCollection.clear();
        alternateMarkerCollection.clear();
        renderer.onRemove();
        this.renderer = view;
        renderer.onAdd();
        renderer.setOnClusterClickListener(null);
        renderer.setOnClusterInfoWindowClickListener(null);
        renderer.setOnClusterInfoWindowLongClickListener(null);
        renderer.setOnClusterItemClickListener(itemClickListener);
        renderer.setOnClusterItemInfoWindowClickListener(infoWindowClickListener);
        renderer.setOnClusterItemInfoWindowLongClickListener(null);
        requestClustering();
    }

    /**
     * Stored so setRenderer can hand the same listener to a replacement renderer.
     */
    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        itemClickListener = listener;
        renderer.setOnClusterItemClickListener(listener);
    }

    public void setOnClusterItemInfoWindowClickListener(OnClusterItemInfoWindowClickListener<T> listener) {
        infoWindowClickListener = listener;
        renderer.setOnClusterItemInfoWindowClickListener(listener);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    public interface OnClusterItemInfoWindowClickListener<T extends ClusterItem> {
        void onClusterItemInfoWindowClick(T item);
    }

    public interface ClusterListener<T extends ClusterItem> {
    }

    public interface ClusterInfoListener<T extends ClusterItem> {
    }

    public interface ClusterSource<T extends ClusterItem> {
    }

    public interface ClusterRenderListener<T extends ClusterItem> {
    }

    /**
     * The background step reads clusters under the algorithm's lock; onPostExecute hands them to
     * whichever renderer is current on the main thread.
     */
    private class ClusterTask extends AsyncTask<Float, Void, Set<? extends Cluster<T>>> {
        @Override
        protected Set<? extends Cluster<T>> doInBackground(Float... zoom) {
            // The algorithm is fetched when the task runs, so one installed by setAlgorithm after
            // scheduling is the one used.
            AlgorithmBase<T> current = getAlgorithm();
            current.lock();
            try {
                return current.getClusters(zoom[0]);
            } finally {
                current.unlock();
            }
        }

        @Override
        protected void onPostExecute(Set<? extends Cluster<T>> clusters) {
            renderer.onClustersChanged(clusters);
        }
    }
}
