package com.evritia.skedio.reversibility;

import java.util.ArrayDeque;

/**
 * A bounded stack of actions. When full, the oldest action is dropped on push. A listener
 * is told when the stack becomes empty or stops being empty.
 */
public class ActionStack extends ArrayDeque {

    public interface StateListener {
        void onStateChanged(ActionStack stack, boolean empty);
    }

    /**
     * Shared by every stack. Once this size is reached, each push first drops the oldest action.
     */
    private static int capacity = 128;
    private StateListener stateListener;

    /**
     * Throws NoSuchElementException on an empty stack, before any listener call. The listener is
     * told only when the stack turns empty.
     */
    public synchronized Action popAction() {
        boolean wasEmpty = isEmpty();
        Action action = (Action) super.pop();
        if (isEmpty() && !wasEmpty) {
            stateListener.onStateChanged(this, true);
        }
        return action;
    }

    /**
     * A listener must be set before the first push, pop or clear that changes whether the stack is
     * empty.
     */
    public void setStateListener(StateListener listener) {
        this.stateListener = listener;
    }

    public void pushAction(Action action) {
        boolean wasEmpty = isEmpty();
        // make room for new item
        if (size() >= capacity) {
            // push adds at the head, so the tail holds the oldest action.
            removeLast();
        }
        super.push(action);
        if (wasEmpty) {
            stateListener.onStateChanged(this, false);
        }
    }

    @Override
    public void clear() {
        boolean wasEmpty = isEmpty();
        super.clear();
        if (isEmpty() && !wasEmpty) {
            stateListener.onStateChanged(this, true);
        }
    }

    @Override
    public Object pop() {
        return popAction();
    }

    @Override
    public void push(Object action) {
        pushAction((Action) action);
    }
}
