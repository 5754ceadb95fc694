/*
 * Turns TrueType files into BitmapFonts on demand. Each request fills a FreeTypeFontParameter and
 * goes through createFont, which loads one generator per font name and records the name and
 * parameter of every font it returns. getResizedFont looks both up to generate the same font at a
 * new size. The character set from setFontCharacters applies only to fonts generated after the
 * call.
 */
package com.daltabex.pdg2.utils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;

import java.util.HashMap;

/**
 * Builds TrueType fonts from fonts/<name>.ttf. Every call returns a new BitmapFont, since each
 * Label scales its own font.
 */
public class FontManager
{
    /**
     * Each generator is loaded on first use and kept, so later fonts and sizes of the same face do
     * not read the file again.
     */
    private final HashMap<String, FreeTypeFontGenerator> _generators = new HashMap<String, FreeTypeFontGenerator>();
    // Name and parameters of each font made here, so getResizedFont can rebuild it.
    private final HashMap<BitmapFont, String> _fontNames = new HashMap<BitmapFont, String>();
    private final HashMap<BitmapFont, FreeTypeFontGenerator.FreeTypeFontParameter> _fontParameters = new HashMap<BitmapFont, FreeTypeFontGenerator.FreeTypeFontParameter>();
    /**
     * Starts as libGDX's default set; generated fonts hold glyphs only for these characters.
     */
    private String _fontCharacters = FreeTypeFontGenerator.DEFAULT_CHARS;

    public BitmapFont getTtfFont(String name, int size, Color color)
    {
        // An outline width of 0 draws no border, so the black outline colour has no effect.
        return this.getTtfFont(name, size, color, 0, Color.BLACK);
    }

    public BitmapFont getTtfFont(String name, int size, Color color, int outlineWidth, Color outlineColor)
    {
        FreeTypeFontGenerator.FreeTypeFontParameter parameter = new FreeTypeFontGenerator.FreeTypeFontParameter();
        parameter.size = size;
        // These are copies, so a caller that changes its Color later does not alter the stored
        // parameter that getResizedFont reuses.
        parameter.color = new Color(color);
        parameter.borderWidth = outlineWidth;
        parameter.borderColor = new Color(outlineColor);
        parameter.characters = this._fontCharacters;
        return this.createFont(name, parameter);
    }

    /** The same face, colour and outline as the given font, at another size. */
    public BitmapFont getResizedFont(BitmapFont font, int size)
    {
        FreeTypeFontGenerator.FreeTypeFontParameter old = this._fontParameters.get(font);
        // A font this manager did not make has no stored parameter and comes back as it is, at its
        // old size.
        if(old == null)
        {
            return font;
        }
        FreeTypeFontGenerator.FreeTypeFontParameter parameter = new FreeTypeFontGenerator.FreeTypeFontParameter();
        parameter.size = size;
        parameter.color = old.color;
        parameter.borderWidth = old.borderWidth;
        parameter.borderColor = old.borderColor;
        parameter.characters = old.characters;
        return this.createFont(this._fontNames.get(font), parameter);
    }

    private BitmapFont createFont(String name, FreeTypeFontGenerator.FreeTypeFontParameter parameter)
    {
        FreeTypeFontGenerator generator = this._generators.get(name);
        if(generator == null)
        {
            generator = new FreeTypeFontGenerator(Gdx.files.internal("fonts/" + name + ".ttf"));
            this._generators.put(name, generator);
        }
        BitmapFont font = generator.generateFont(parameter);
        // Keyed by the font object itself, so getResizedFont needs the exact instance returned
        // here.
        this._fontNames.put(font, name);
        this._fontParameters.put(font, parameter);
        return font;
    }

    public String getDefaultFontCharacters()
    {
        // Always libGDX's default set, whatever setFontCharacters was given.
        return FreeTypeFontGenerator.DEFAULT_CHARS;
    }

    public void setFontCharacters(String characters)
    {
        this._fontCharacters = characters;
    }
}
