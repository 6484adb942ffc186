/*
 * Holds pending thumbnail load requests for the worker, with a second stack of their file paths
 * kept in step on every push and pop.
 */
package com.teltario.photoframe.picker;

import java.util.Stack;

class RequestQueue
{
  final ThumbnailLoader owner;
  private Stack items;
  private Stack paths;

  RequestQueue(ThumbnailLoader owner)
  {
    this.owner = owner;
    this.items = new Stack();
    this.paths = new Stack();
  }

  // Most recently queued request is served first
  public LoadRequest take()
  {
    // Stack.pop throws EmptyStackException on an empty stack, so callers check isEmpty first.
    // ThumbnailWorker does so while holding owner.lock.
    this.paths.pop();
    return (LoadRequest)this.items.pop();
  }

  public void enqueue(LoadRequest request)
  {
    this.paths.push(request.file.getAbsolutePath());
    this.items.push(request);
  }

  public boolean isEmpty()
  {
    return this.items.empty();
  }
}
