package vip.dnamedia.tv.ext

import android.content.Context
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.ColorRes
import androidx.annotation.StyleRes
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import vip.dnamedia.tv.R

/** Views and dialogs for the screens that build their layout in code (Friends, Requests, the player's menus). */
object Ui {
    fun color(ctx: Context, @ColorRes res: Int): Int = ContextCompat.getColor(ctx, res)

    fun dp(ctx: Context, dp: Int): Int = (dp * ctx.resources.displayMetrics.density + 0.5f).toInt()

    fun vertical(ctx: Context) = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }

    fun horizontal(ctx: Context) = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    fun text(ctx: Context, @StyleRes style: Int, text: CharSequence, @ColorRes color: Int? = null): TextView =
        TextView(ctx, null, 0, style).apply {
            this.text = text
            color?.let { setTextColor(color(ctx, it)) }
        }

    /** Full width, own height, with a top margin of [topDp]. */
    fun matchWrap(topDp: Int = 0, ctx: Context? = null) = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
    ).apply { topMargin = ctx?.let { dp(it, topDp) } ?: topDp }

    fun panel(ctx: Context) = LinearLayout(ctx, null, 0, R.style.Widget_DnaTv_Panel).apply {
        orientation = LinearLayout.VERTICAL
    }

    fun button(ctx: Context, label: String, primary: Boolean = false, onClick: () -> Unit): Button =
        Button(ctx, null, 0, if (primary) R.style.Widget_DnaTv_Button_Primary else R.style.Widget_DnaTv_Button).apply {
            id = View.generateViewId()
            text = label
            isFocusable = true
            setOnClickListener { onClick() }
        }

    fun chip(ctx: Context, label: String, onClick: () -> Unit): Button =
        Button(ctx, null, 0, R.style.Widget_DnaTv_Chip).apply {
            id = View.generateViewId()
            text = label
            isFocusable = true
            setOnClickListener { onClick() }
        }

    /** A row wider than the screen, scrolled sideways as focus moves along it. */
    fun swipeRow(ctx: Context, content: View): View = HorizontalScrollView(ctx).apply {
        isHorizontalScrollBarEnabled = false
        addView(content)
    }

    /** Lays [cols] side by side in [parent], sharing its width by weight; each column scrolls on its own. */
    fun columns(ctx: Context, parent: LinearLayout, cols: List<Pair<View, Float>>) {
        cols.forEachIndexed { i, (view, weight) ->
            val scroll = object : ScrollView(ctx) {
                // A column takes the focus itself only when it has no rows: it hands it on to the
                // column beside it, so Left and Right pass an empty column.
                override fun onFocusChanged(gained: Boolean, direction: Int, previous: Rect?) {
                    super.onFocusChanged(gained, direction, previous)
                    val step = when (direction) { FOCUS_RIGHT -> 1; FOCUS_LEFT -> -1; else -> return }
                    if (gained) parent.getChildAt(parent.indexOfChild(this) + step)?.requestFocus(direction)
                }
            }.apply {
                isVerticalScrollBarEnabled = false
                isFillViewport = true
                addView(view)
            }
            parent.addView(scroll, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, weight).apply {
                if (i > 0) marginStart = dp(ctx, 24)
            })
        }
    }

    /**
     * A focusable list row: [title], then [meta] and [detail] under it, and a [badge] at its end
     * in [badgeColor] (0 = the caption colour).
     */
    fun row(
        ctx: Context, title: String, meta: String?, detail: String?, badge: String?,
        @ColorRes badgeColor: Int, onClick: () -> Unit,
    ): LinearLayout = LinearLayout(ctx, null, 0, R.style.Widget_DnaTv_Panel).apply {
        id = View.generateViewId()
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setBackgroundResource(R.drawable.bg_panel_focus)
        isFocusable = true
        isClickable = true
        setOnClickListener { onClick() }
        val texts = vertical(ctx)
        texts.addView(text(ctx, R.style.Text_Body, title, R.color.dna_text))
        meta?.let { texts.addView(text(ctx, R.style.Text_Caption, it)) }
        detail?.let { texts.addView(text(ctx, R.style.Text_Caption, it).apply { maxLines = 2 }) }
        addView(texts, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        badge?.let {
            val b = text(ctx, R.style.Text_Caption, it, badgeColor.takeIf { c -> c != 0 })
            addView(b, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply { marginStart = dp(ctx, 12) })
        }
        layoutParams = matchWrap(6, ctx)
    }

    /** A small round dot in [color], e.g. for presence. */
    fun dot(ctx: Context, @ColorRes color: Int): View = View(ctx).apply {
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(color(ctx, color))
        }
        layoutParams = LinearLayout.LayoutParams(dp(ctx, 10), dp(ctx, 10)).apply { marginEnd = dp(ctx, 12) }
    }

    fun toast(ctx: Context, text: String) = Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show()

    /** A list to pick one of [items] from ([checked] marked); picking closes it. */
    fun choose(ctx: Context, title: String, items: List<String>, checked: Int = -1, onPick: (Int) -> Unit): AlertDialog =
        AlertDialog.Builder(ctx, R.style.DnaDialog)
            .setTitle(title)
            .setSingleChoiceItems(items.toTypedArray(), checked) { d, which ->
                d.dismiss()
                onPick(which)
            }
            .show()

    fun confirm(
        ctx: Context, title: String, message: String?, positive: String, negative: String = "Cancel",
        onConfirm: () -> Unit,
    ) {
        AlertDialog.Builder(ctx, R.style.DnaDialog)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(positive) { _, _ -> onConfirm() }
            .setNegativeButton(negative, null)
            .show()
    }

    /** Asks for a line (or, [multiLine], a few lines) of text, starting from [initial]. */
    fun prompt(
        ctx: Context, title: String, hint: String, initial: String, multiLine: Boolean,
        onSubmit: (String) -> Unit,
    ) {
        val field = EditText(ctx, null, 0, R.style.Widget_DnaTv_EditText).apply {
            this.hint = hint
            setText(initial)
            setSelection(initial.length)
            inputType = InputType.TYPE_CLASS_TEXT or
                (if (multiLine) InputType.TYPE_TEXT_FLAG_MULTI_LINE else InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
            if (multiLine) minLines = 3 else isSingleLine = true
        }
        AlertDialog.Builder(ctx, R.style.DnaDialog)
            .setTitle(title)
            .setView(field)
            .setPositiveButton("OK") { _, _ -> onSubmit(field.text.toString()) }
            .setNegativeButton("Cancel", null)
            .show()
    }
}
