package eu.obvevel.aukio.e3d.renderer.raster;

import eu.obvevel.aukio.e3d.math.TransformStack;
import eu.obvevel.aukio.e3d.renderer.raster.shapes.AbstractShape;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Fans the transform of a frame's shapes out on an executor. Each task transforms a run of shapes
 * with its own copy of the transform stack into its own render aggregator; the drain waits for
 * all tasks and merges their queues, in submission order, into the frame's aggregator.
 */
public class ParallelTransformCoordinator {

    private final ExecutorService executor;
    private final List<Future<?>> futures = new ArrayList<>();
    private final List<RenderAggregator> parts = new ArrayList<>();

    public ParallelTransformCoordinator(final ExecutorService executor) {
        this.executor = executor;
    }

    /**
     * Starts transforming the shapes, in order, as one task on the executor. The stack is
     * copied, so the caller may go on changing its own.
     */
    public synchronized void submit(final List<AbstractShape> shapes, final TransformStack transforms,
                                    final RenderingContext renderingContext) {
        final TransformStack copy = new TransformStack(transforms);
        final RenderAggregator part = new RenderAggregator(renderingContext.vertexSlot);
        parts.add(part);
        futures.add(executor.submit(() -> {
            for (final AbstractShape shape : shapes) shape.transform(copy, part, renderingContext);
        }));
    }

    /**
     * Waits for every submitted task and merges their queued shapes after the aggregator's own.
     * A task's failure is rethrown once all tasks have ended.
     */
    public synchronized void drainAndMergeInto(final RenderAggregator aggregator) {
        RuntimeException failure = null;
        for (final Future<?> future : futures) {
            try {
                future.get();
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                failure = new RuntimeException("Interrupted during parallel transform", interrupted);
            } catch (ExecutionException e) {
                if (failure == null) failure = new RuntimeException("Transform task failed", e.getCause());
            }
        }
        if (failure != null) throw failure;
        aggregator.mergeAllParallel(parts, executor);
    }

    public synchronized int getSubmittedTaskCount() {
        return futures.size();
    }
}
