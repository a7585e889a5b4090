package nova.script.host;

import nova.common.ValueQuery;

/**
 * The updater a SimWorld hands to a cover view: update gives the page to show, and updateComponent
 * shows it on a cover.
 */
public abstract class VisibleCapsuleCoverUpdater extends ViewUpdater {

    public abstract String update(VisibleCapsuleCover cover, ValueQuery query, Simulator firstSim);

    @Override
    public void updateComponent(Object component) {
        if (component instanceof VisibleCapsuleCover) {
            VisibleCapsuleCover cover = (VisibleCapsuleCover) component;
            cover.showCover(update(cover, ValueQuery.create(), null));
        }
    }
}
