package com.daltabex.pdg2.objects;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.BitmapFontCache;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.daltabex.pdg2.scene.Scene;
import com.daltabex.pdg2.ui.Button;
import com.daltabex.pdg2.utils.LocalizationManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * A sprite that draws its own text. It can take a localization key that is resolved once a scene
 * is attached, and optional per-language font sizes.
 */
public class Label extends PhysicsSprite {

    protected HashMap<String, Integer> _languageSizes;

    protected String _text = "";

    protected String _localizationKey = null;

    protected BitmapFont _font;

    protected GlyphLayout _layout;

    public Label(BitmapFont font) {
        _font = font;
        _layout = new GlyphLayout();
        // Measures the empty text so width and height are valid before any setText call.
        layoutText();
        // we want to render to the UI camera by default
        useWorldCamera = false;
        // we draw the text ourselves
        _overrideDraw = true;
    }

    @Override
    public void draw(Batch batch) {
        // Scale is kept on the font data, not on the label, so it is applied again before every
        // draw.
        _font.getData().setScale(getScaleX(), getScaleY());
        BitmapFontCache fontCache = _font.getCache();
        fontCache.clear();
        // The cache's y is the top of the text, so the anchor is flipped vertically. With width
        // 100 and anchorX 0.5, drawing starts 50 units left of getX().
        fontCache.addText(_layout,getX() - _layout.width * _anchorX,getY() + _layout.height * (1.0f - _anchorY));
        _font.getRegion().getTexture().setFilter(_filterMode,_filterMode);
        fontCache.setAlphas(getColor().a);
        fontCache.draw(batch);
    }

    @Override
    public void setAlpha(float alpha) {
        Color color = getColor();
        color.a = alpha;
        setColor(color);
    }

    /**
     * Need to set the correct localization key here, and if the language
     * has different sizes, then change the dimensions of the label too.
     */
    @Override
    public void setParentScene(Scene scene) {
        // The stored key can only be resolved once a scene provides the localization manager.
        super.setParentScene(scene);

        if (scene != null) {
            if (_localizationKey != null)
                setLocalizationKey(_localizationKey);

            if (_languageSizes != null) {
                // Lower-cased to match the language names stored by setLanguageSize.
                String curLang = scene.getDirector().getLocalizationManager().getCurrentLanguage().toLowerCase();
                if (_languageSizes.containsKey(curLang)) {
                    int size = _languageSizes.get(curLang);
                    _font = scene.getDirector().getFontManager().getResizedFont(_font, size);
                    // The resized font has different glyph sizes, so the text is measured again.
                    layoutText();
                }
            }
        }
    }

    @Override
    public void setScale(float scale) {
        super.setScale(scale);
        // The layout size depends on the font scale, so it is remeasured after scaling.
        _font.getData().setScale(getScaleX(), getScaleY());
        layoutText();
    }

    /**
     * Glyph layouts share libGDX's static pools, and the menu's loading thread sets label text
     * while the render thread builds labels, so every layout is measured under one lock.
     */
    private void layoutText() {
        synchronized (Label.class) {
            _layout.setText(_font,_text);
        }
    }

    public void setText(String text) {
        _text = text;
        layoutText();
    }

    public void setLocalizationKey(String key,LocalizationManager localizationManager) {

        if (key == null)
            _localizationKey = null;
        else {
            // Keys are stored lower-case, so lookups ignore case.
            _localizationKey = key.toLowerCase();
            setText(localizationManager.getString(_localizationKey));
        }
    }

    public void setLocalizationKey(String key) {
        if (key == null)
            _localizationKey = null;
        else {
            // If we are non-null but have no current parent scene, then we save
            // the key for later.
            if (_parentScene == null) {
                // Kept until setParentScene resolves it.
                _localizationKey = key.toLowerCase();
            } else {
                // We can set our string right away
                setLocalizationKey(key, _parentScene.getDirector().getLocalizationManager());
            }
        }
    }

    /**
     * We want to handle properties that begin with the term 'size'. The rest
     * of the property name is taken as the language the size applies to.
     */
    @Override
    public void setProperties(HashMap<String, String> properties) {
        Set<String> keys = properties.keySet();
        Iterator i = keys.iterator();
        while (i.hasNext()) {
            String key = (String) i.next();
            // A property called just 'size' names no language and is ignored
            if (key.toLowerCase().startsWith("size") && key.length() > 4) {
                String lang = key.substring(4);
                // For example, "sizeDE" = "24" stores "de" -> 24. A value that is not a number
                // throws NumberFormatException.
                setLanguageSize(lang.toLowerCase(), Integer.parseInt(properties.get(key)));
            }
        }
    }

    private void setLanguageSize(String lang, int size) {
        if (_languageSizes == null)
            _languageSizes = new HashMap<String, Integer>();
        _languageSizes.put(lang, size);
    }

    public float getLayoutWidth() {
        return _layout.width;
    }

    public float getLayoutHeight() {
        return _layout.height;
    }

    /**
     * Detaches the label and re-adds it as a child of the button. Its bottom-left corner is
     * converted into button space: with a button left edge at 150 and a label left edge at 170, x
     * becomes 20.
     */
    public void setAsButtonLabel(Button button) {

        // We need to handle this for local coordinates since ButtonLabel children are
        // specified in button space, not world space.

        removeFromParent();

        // 1. get current pos of button and label
        float buttonx = button.getX() - button.getAnchorX() * button.getWidth();
        float buttony = button.getY() - button.getAnchorY() * button.getHeight();
        float labelx = getX() - getAnchorX() * getWidth();
        float labely = getY() - getAnchorY() * getHeight();

        // 2. subtract button pos to get position relative to button
        labelx -= buttonx;
        labely -= buttony;

        // 3. set position relative to button
        setX(labelx);
        setY(labely);

        // 4. add child
        button.addChild(this);
    }

    public void scaleToFitButton(Button button) {
        scaleToFitButton(button, 0.0f);
    }

    /**
     * Keeps a 15-unit margin plus any extra padding. A 200-wide button with 10 padding allows 175.
     */
    public void scaleToFitButton(Button button, float additionalPadding) {
        // how big?
        float width = button.getWidth()-15-additionalPadding;
        // scale to that width
        scaleToMaxWidth(width);
    }

    /**
     * Only shrinks and never enlarges. The text is measured at the current scale first: a layout
     * 300 wide with a maximum of 150 halves the scale.
     */
    public void scaleToMaxWidth(float width) {
        _font.getData().setScale(getScaleX(), getScaleY());
        layoutText();
        float currentWidth = getLayoutWidth();
        if (currentWidth > width) {
            float ratio = (width / currentWidth);
            setScale(getScaleX() * ratio);
        }
    }
}
