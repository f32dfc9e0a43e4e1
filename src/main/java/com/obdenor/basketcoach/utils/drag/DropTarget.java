package com.obdenor.basketcoach.utils.drag;

// SKELETON: to be written (issue 4).
public interface DropTarget {
}
