/*
 * Paints a swipe-right-to-delete background behind RecyclerView rows and leaves the delete action
 * itself to subclasses, since onSwiped is not implemented here. The constructor loads the delete
 * icon and its intrinsic size once, and onChildDraw reuses that drawable, the ColorDrawable and
 * the clearing Paint on every frame. Drag is disabled and only rightward swipes are reported, so
 * the background and icon are laid out from the row's left edge.
 */
package activities.recyclers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import org.galtarel.atctrans.R;

public abstract class SwipeToDeleteCallback extends ItemTouchHelper.Callback {

        private Drawable deleteDrawable;
        private int intrinsicWidth;
        private int intrinsicHeight;
        private ColorDrawable mBackground;
        private int backgroundColor;
        private Paint mClearPaint;
        Context mContext;

        public SwipeToDeleteCallback(Context context) {
            this.mContext = context;
            mBackground = new ColorDrawable();

            backgroundColor = Color.parseColor("#b80f0a");
            mClearPaint = new Paint();
            // The CLEAR transfer mode makes drawRect erase pixels to transparent instead of
            // painting, which clearCanvas uses to wipe what an earlier frame drew.
            mClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            deleteDrawable = ContextCompat.getDrawable(mContext, R.drawable.ic_delete);
            // Cached so each frame can place the icon without asking the drawable again; a null
            // drawable from getDrawable would make these calls throw.
            intrinsicWidth = deleteDrawable.getIntrinsicWidth();
            intrinsicHeight = deleteDrawable.getIntrinsicHeight();

        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            int dragFlags = 0;
            // Only RIGHT is allowed, which matches onChildDraw growing the background rightward
            // from the row's left edge.
            int swipeFlags = ItemTouchHelper.RIGHT;
            return makeMovementFlags(dragFlags, swipeFlags);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // Reordering is never accepted.
            return false;
        }

        @Override
        public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            View itemView = viewHolder.itemView;
            int itemHeight = itemView.getHeight();
            // A zero offset with no finger down means the row has settled back, for example after
            // a swipe short of the threshold, so only erasing is needed.
            boolean isCancelled = dX == 0 && !isCurrentlyActive;

            if (isCancelled) {
                // Erases the region and lets the default implementation position the row, skipping
                // the background and icon.
                clearCanvas(c, itemView.getRight() + dX, (float) itemView.getTop(), (float) itemView.getRight(), (float) itemView.getBottom());
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                return;
            }

            mBackground.setColor(backgroundColor);
            // Background width equals the swipe distance: for a row at left 0 swiped dX = 150.7,
            // the bounds run 0 to 150 because the int cast truncates.
            mBackground.setBounds(itemView.getLeft(), itemView.getTop(), itemView.getLeft() + ((int) dX), itemView.getBottom());
            mBackground.draw(c);

            // The icon is vertically centred and its left margin equals its top gap; a 120px row
            // with a 48px icon gives 36px above it and 36px from the left edge.
            int deleteIconTop = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
            int deleteIconMargin = (itemHeight - intrinsicHeight) / 2;
            int deleteIconLeft = itemView.getLeft() + deleteIconMargin;
            int deleteIconRight = itemView.getLeft() + deleteIconMargin + intrinsicWidth;
            int deleteIconBottom = deleteIconTop + intrinsicHeight;

            deleteDrawable.setBounds(deleteIconLeft, deleteIconTop, deleteIconRight, deleteIconBottom);
            deleteDrawable.draw(c);

            // The default implementation applies the dX/dY translation to the row view.
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }

        private void clearCanvas(Canvas c, Float left, Float top, Float right, Float bottom) {
            c.drawRect(left, top, right, bottom, mClearPaint);
        }

        @Override
        public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
            // A row counts as swiped only past 40% of its width; a 1000px row needs more than
            // 400px.
            return 0.4f;
        }
    }
