package dev.mc3.worldgen;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Supplier;

/**
 * One shared future per key while provider work is in flight. Finished values are not cached here;
 * an entry is removed as soon as its future completes.
 */
final class InFlightTerrainWork<K, V> {
  private final ConcurrentMap<K, CompletableFuture<V>> work = new ConcurrentHashMap<>();

  CompletableFuture<V> share(final K key, final Supplier<CompletableFuture<V>> starter) {
    Objects.requireNonNull(key, "key");
    Objects.requireNonNull(starter, "starter");
    final CompletableFuture<V> existing = this.work.get(key);
    if (existing != null) return existing;
    final CompletableFuture<V> published = new CompletableFuture<>();
    // putIfAbsent settles races between callers that all missed the get, and only the winner runs
    // starter.
    final CompletableFuture<V> raced = this.work.putIfAbsent(key, published);
    if (raced != null) return raced;
    // Registered before starter runs, so the entry goes away however published completes,
    // including caller cancellation.
    published.whenComplete((value, error) -> this.work.remove(key, published));
    final CompletableFuture<V> producer;
    try {
      producer = Objects.requireNonNull(starter.get(), "starter returned null");
    } catch (final Throwable thrown) {
      // A throwing starter leaves no entry behind, and callers that already joined see the same
      // failure.
      this.work.remove(key, published);
      published.completeExceptionally(thrown);
      throw thrown;
    }
    /* Forward asynchronous terminal completion without exposing the producer to caller cancellation. */
    producer.whenComplete((value, error) -> {
      if (error != null) published.completeExceptionally(error);
      else published.complete(value);
    });
    return published;
  }

  int size() {
    return this.work.size();
  }
}
