package com.evsavio.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evsavio.android.content.ResourceIdentifierResolver;
import com.evsavio.android.content.ResourceIdentifierResolverFactory;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Shows a token counter overlaid on an activity's content. It holds the last known counts and
 * swaps or animates its view when they change. Only one counter view is attached at a time, inside
 * a container that is created once and then reused.
 */
public class TokenCounter {
    private Activity activity;

    private int tokenCount;
    private int giftedCount;
    private boolean unlocked;
    private boolean visible;

    private RelativeLayout container;
    private View counterView;
    private Integer leftMargin;
    private Integer topMargin;

    private ResourceIdentifierResolver resolver;

    public TokenCounter(Activity activity) {
        // -1 marks "not set yet". show() refuses to run while either count is still -1, unless the
        // app is unlocked.
        this.tokenCount = -1;
        this.giftedCount = -1;

        this.activity = activity;

        this.resolver = ResourceIdentifierResolverFactory.getResolver(activity);
    }

    /**
     * Show the token counter
     */
    public void show() {
        if (this.visible) {
            return;
        }

        // An unlocked counter has no view to fill, so it can be shown before any counts arrive.
        if (!this.unlocked && (this.tokenCount == -1 || this.giftedCount == -1)) {
            throw new IllegalStateException("Cannot show counter before initializing counts");
        }

        this.visible = true;

        this.inflateCounter();
    }

    /**
     * Hides and removes this token counter instance from the activity.
     */
    public void remove() {
        // Removing a counter that is not visible is a caller error rather than a no-op.
        if (!this.visible) {
            throw new IllegalStateException("Cannot call remove without a preceeding call to show");
        }

        visible = false;
        // The container stays in the activity and is reused by the next show(); only its child
        // view is dropped.
        this.container.removeAllViews();
        this.counterView = null;
    }

    public void setMargins(Integer left, Integer top) {
        // This compares Integer references, not values. Integers from -128 to 127 are cached, so
        // those usually compare equal; larger equal values still fall through and reset the layout
        // params, which does no harm.
        if (left == this.leftMargin && top == this.topMargin) {
            return;
        }

        this.leftMargin = left;
        this.topMargin = top;

        // If no view has been inflated yet, the margins are only stored and applied on the next
        // inflate.
        if (this.counterView != null) {
            this.counterView.setLayoutParams(createLayoutParams(this.leftMargin, this.topMargin));
        }
    }

    /**
     * Sets the counter values
     * @param tokenCount the number of tokens available to spend
     * @param giftedTokenCount the number of gifted tokens that can be spent
     * @param unlocked whether or not the app is unlocked. No tokens necessary
     */
    public void setValues(int tokenCount, int giftedTokenCount, boolean unlocked) {
        /* If unlocked, no further values matter */
        if (unlocked) {
            // Unlock happens once: nothing here sets unlocked back to true again, and the counts
            // passed with it are ignored. A visible counter is re-inflated so that its view is
            // removed.
            if (!this.unlocked) {
                this.unlocked = true;
                if (this.visible) {
                    this.inflateCounter();
                }
            }
            return;
        }

        // Negative counts are clamped to 0, so a count that was set can never look like the -1
        // "unset" marker.
        tokenCount = tokenCount < 0 ? 0 : tokenCount;
        giftedTokenCount = giftedTokenCount < 0 ? 0 : giftedTokenCount;

        /* Check if any counts have changed */
        if (this.unlocked == unlocked && this.tokenCount == tokenCount &&
                this.giftedCount == giftedTokenCount) {

            /* No change */
            return;
        }

        // While hidden there is no view to update; the stored counts are used by the next
        // inflateCounter().
        if (!this.visible) {
            /* If we are not visible, then set the counter values without animating a change and return */
            this.unlocked = unlocked;
            this.tokenCount = tokenCount;
            this.giftedCount = giftedTokenCount;

            return;
        }

        /* Keep the former values; they are used to animate the change */
        int oldTokenCount = this.tokenCount;
        int oldGiftedCount = this.giftedCount;
        boolean oldUnlocked = this.unlocked;

        /* Set the new counts */
        this.unlocked = false;
        this.tokenCount = tokenCount;
        this.giftedCount = giftedTokenCount;

        /* Handle any views that need to change before doing an update */
        if (oldUnlocked
                || (giftedTokenCount == 0 && oldGiftedCount != 0)
                || (giftedTokenCount != 0 && oldGiftedCount == 0)) {
            /* Need to replace counter view */

            this.inflateCounter();
        } else if ((oldTokenCount | oldGiftedCount) == 0) {
            /* Hide out of tokens message and token bubble */

            this.showTokens();
        }

        /* Do an initial full update */
        this.updateCountTexts();

        /* If out of tokens, maybe show the message */
        if ((tokenCount | giftedTokenCount) == 0) {
            // At zero the out-of-tokens state replaces any decrement animation.
            this.showOutOfTokens();
            return;
        }

        /* ---Animations--- */

        if (oldUnlocked) {
            /* Can play no animations */
            return;
        }

        /* Animate decrement for gifted count */
        if (giftedTokenCount != 0 && giftedTokenCount < oldGiftedCount) {
            // This runs only while gifted tokens remain; dropping to 0 re-inflates the view
            // instead.
            this.playDecrementAnimation(
                    this.resolver.resolveId("pcGiftedTokenCountText",
                            R.id.pcGiftedTokenCountText)
            );
        }

        if (tokenCount != 0) {
            if (tokenCount < oldTokenCount) {
                this.playDecrementAnimation(
                        this.resolver.resolveId("pcTokenCountText", R.id.pcTokenCountText)
                );
            } else if (tokenCount > oldTokenCount) {
                // The "tokens added" background is used only on the regular-only layout. With
                // gifted tokens present, an increase is shown as text only.
                if (giftedTokenCount == 0) {
                    /* Animate increment for token count */
                    final ContainerImageView containerView = this.getContainerView();
                    containerView.setImageResource(
                            this.resolver.resolveDrawable("pc_transparent_container",
                                    R.drawable.pc_transparent_container)
                    );
                    containerView.setBackgroundResource(
                            this.resolver.resolveDrawable("pc_tokens_added_animation",
                                    R.drawable.pc_tokens_added_animation)
                    );
                    ((AnimationDrawable) containerView.getBackground()).setVisible(true, true);
                }
            }
        }
    }

    /**
     * Needs counterView to hold a ContainerImageView. startBackgroundAnimation throws unless the
     * background just set is an AnimationDrawable.
     */
    private void showOutOfTokens() {
        /* Show the out of tokens bubble and text (if not already shown) */
        final ContainerImageView containerView = this.getContainerView();
        containerView.setImageResource(
                this.resolver.resolveDrawable("pc_transparent_container",
                        R.drawable.pc_transparent_container)
        );
        containerView.setBackgroundResource(
                this.resolver.resolveDrawable("pc_out_of_tokens_animation",
                        R.drawable.pc_out_of_tokens_animation)
        );
        this.getTokenCountView().setTextColor(Color.RED);
        containerView.startBackgroundAnimation();
    }

    private void showTokens() {
        /* Make sure animation is updated */
        final ContainerImageView containerView = this.getContainerView();
        // This throws if no background animation was started. It is reached only after an
        // out-of-tokens state was shown on this same view.
        containerView.stopBackgroundAnimation();
        containerView.setImageResource(
                this.resolver.resolveDrawable("pc_tokens_container", R.drawable.pc_tokens_container)
        );
        this.getTokenCountView().setTextColor(Color.WHITE);
    }

    private ContainerImageView getContainerView() {
        return ContainerImageView.fromView(this.counterView);
    }

    private TextView getTokenCountView() {
        return (TextView) this.counterView.findViewById(
                this.resolver.resolveId("pcTokenCountText", R.id.pcTokenCountText)
        );
    }

    /**
     * Rebuilds the counter view from the current state. Callers must set the counts first, because
     * the layout choice and the texts read them.
     */
    private void inflateCounter() {
        /* The RelativeLayout that contains the view-to-integrator's-content that is the
        * token counter will be inflated once per lifetime of the *TokenCounter* and then cached.
        * If the RelativeLayout already exists, it will be cleared of all views and then the current
        * token counter view will be added. */

        /* Inflate a relative layout to be the container for the counter */
        if (this.container == null) {
            this.container = new RelativeLayout(activity);
            this.activity.addContentView(
                    this.container, new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT)
            );
        } else {
            this.container.removeAllViews();
        }

        // When unlocked the container is left empty and counterView is null. Helpers that
        // dereference counterView must not run in this state.
        if (this.unlocked) {
            /* No layout necessary */
            this.counterView = null;
            return;
        }

        LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE
        );
        int layoutId = 0;

        /* Use a different layout if the counter is counting gifted tokens or if there are regular
        * tokens. If the count is greater than zero, tokens will exist and we don't care if they are
        * gifted or regular */
        if (this.giftedCount > 0) {
            layoutId = this.resolver.resolveLayout(
                    "pc_gifted_token_counter", R.layout.pc_gifted_token_counter
            );
            this.counterView = inflater.inflate(layoutId, null);

        } else {
            layoutId = this.resolver.resolveLayout(
                    "pc_token_counter", R.layout.pc_token_counter
            );
            this.counterView = inflater.inflate(layoutId, null);

            // With no gifted tokens, the regular-token layout starts in either the filled state or
            // the out-of-tokens state.
            if (this.tokenCount > 0) {
                /* There is at least one regular token available to spend */
                this.getContainerView().setImageResource(
                        this.resolver.resolveDrawable("pc_tokens_container",
                                R.drawable.pc_tokens_container)
                );
            } else {
                /* Must show out of tokens bubble and text */
                this.showOutOfTokens();
            }
        }

        this.counterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PCSingleton.getInstance().onTokenCounterClicked();
            }
        });

        this.updateCountTexts();
        this.container.addView(
                this.counterView, createLayoutParams(this.leftMargin, this.topMargin)
        );
    }

    /**
     * A null margin means "use the default corner": right-aligned horizontally and top-aligned
     * vertically.
     */
    private static RelativeLayout.LayoutParams createLayoutParams(Integer leftMargin, Integer topMargin) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT
        );

        if (leftMargin == null) {
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else {
            params.leftMargin = leftMargin;
        }

        if (topMargin == null) {
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        } else {
            params.topMargin = topMargin;
        }

        return params;
    }

    private void updateCountTexts() {
        // The pattern has two minimum integer digits with grouping, so 5 gives "05" and 1234567
        // gives "1,234,567".
        NumberFormat formatter = new DecimalFormat("###,###,#00");

        /* Update token count */
        this.getTokenCountView().setText(formatter.format(this.tokenCount));

        /* Update gifted token count */
        if (this.giftedCount > 0) {
            ((TextView) this.counterView.findViewById(this.resolver.resolveId("pcGiftedTokenCountText", R.id.pcGiftedTokenCountText))).setText(Integer.toString(this.giftedCount));
        }
    }

    /**
     * Plays the normal "decrement animation".
     */
    private void playDecrementAnimation(int textViewResourceId) {
        TextView view = (TextView) this.counterView.findViewById(textViewResourceId);
        Animation animation = AnimationUtils.loadAnimation(
                this.counterView.getContext(),
                this.resolver.resolveAnim("pc_decrement_tokens", R.anim.pc_decrement_tokens)
        );
        view.startAnimation(animation);
    }

    /**
     * Image view tagged so it can be found in the counter layout; runs its background
     * animation while attached to a window.
     */
    public static class ContainerImageView extends ImageView {
        /**
         * The class object is used as a tag that only this type sets, so fromView finds this view
         * with findViewWithTag.
         */
        private static final Object containerTag = ContainerImageView.class;

        private boolean attached;
        private AnimationDrawable animation;

        public ContainerImageView(Context context) {
            super(context);

            this.setTag(containerTag);
        }

        public ContainerImageView(Context context, AttributeSet attrs) {
            super(context, attrs);

            this.setTag(containerTag);
        }

        public ContainerImageView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);

            this.setTag(containerTag);
        }

        @Override
        public void onAttachedToWindow() {
            super.onAttachedToWindow();

            this.attached = true;
            // The animation starts only while the view is attached; startBackgroundAnimation
            // defers to this callback when called before attach.
            if (this.animation != null) {
                this.animation.start();
            }
        }

        @Override
        public void onDetachedFromWindow() {
            super.onDetachedFromWindow();

            this.attached = false;
            if (this.animation != null) {
                this.animation.stop();
            }
        }

        void startBackgroundAnimation() {
            Drawable background = this.getBackground();

            if (!(background instanceof AnimationDrawable)) {
                throw new IllegalStateException("No animation to start");
            }

            // The reference is kept so the attach and detach callbacks can start and stop the same
            // drawable.
            this.animation = (AnimationDrawable) background;
            if (this.attached) {
                this.animation.start();
            }
        }

        void stopBackgroundAnimation() {
            if (this.animation == null) {
                throw new IllegalStateException("Animation was never started");
            }

            this.animation.stop();
            this.animation = null;
        }

        static ContainerImageView fromView(View view) {
            // This is null if the layout contains no ContainerImageView, and callers do not check
            // for that.
            return (ContainerImageView) view.findViewWithTag(containerTag);
        }
    }
}
