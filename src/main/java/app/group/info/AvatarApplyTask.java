/*
 * Executor job that resumes the owning task's group-detail loading with the saved group info once
 * an avatar download finishes.
 */
package app.group.info;

import java.util.concurrent.Callable;

class AvatarApplyTask
        implements Callable<Void> {

    final AvatarCallback parent;

    AvatarApplyTask(AvatarCallback parent) {
        this.parent = parent;
    }

    @Override
    public Void call() {
        parent.owner.loadGroupDetails(parent.groupInfo);
        return null;
    }
}
