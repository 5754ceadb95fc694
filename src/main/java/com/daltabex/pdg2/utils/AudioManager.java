/*
 * Plays sound effects and looping background music, sending both to an IAudioSystem when one is
 * given and otherwise to libGDX Sound and Music objects. loadEvents parses an XML file through the
 * SimpleXMLParser callbacks below into named events. Each event is a set of weighted options, and
 * each option lists effect types with fixed or ranged volume, pitch, pan and delay. playAudioEvent
 * picks one option, rolls concrete AudioEffect values and plays them or queues them. update(dt)
 * must be called regularly: it releases queued delayed effects and drives the fade-out and fade-in
 * when playMusic switches tracks.
 */
package com.daltabex.pdg2.utils;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.daltabex.pdg2.Logger;
import com.daltabex.pdg2.nativemanagers.IAudioSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class AudioManager implements IXMLParserListener {
    /**
     * Collect the children of the event and option being parsed. loadEvents creates these lists
     * before parsing and drops them afterwards.
     */
    private ArrayList<EventOption> _options;
    private ArrayList<AudioEffectType> _effects;
    /**
     * Cursors into the XML being parsed; elementStarted sets them and elementEnded resets them.
     */
    private EventOption _currentOption;
    private AudioEffectType _currentEffect;
    private AudioEvent _currentEvent;
    /**
     * Template for one effect inside an option: fixed values plus optional [low, high] ranges that
     * override them when present.
     */
    private class AudioEffectType {
        public final String effectName;
        public float volume = 1;
        public float pitch = 1;
        public float pan = 0;
        public float[] volumeRange;
        public float[] pitchRange;
        public float[] panRange;

        private float _delay = 0;
        public float[] delayRange;

        public AudioEffectType(String name) {
            this.effectName = name;
        }

        /**
         * Each ranged field is drawn uniformly as low + (high - low) * nextFloat. With volumeRange
         * {0.5, 1.0} and a draw of 0.4 the volume is 0.7. An array of any length other than 2
         * falls back to the fixed value. The draw uses the outer manager's _random.
         */
        public AudioEffect instantiate() {
            AudioEffect effect = new AudioEffect(effectName);
            if(pitchRange != null && pitchRange.length == 2) {
                effect.pitch = pitchRange[0] + (pitchRange[1]-pitchRange[0])*_random.nextFloat();
            }
            else
                effect.pitch = pitch;
            if(volumeRange != null && volumeRange.length == 2)
                effect.volume = volumeRange[0] + (volumeRange[1]-volumeRange[0])*_random.nextFloat();
            else
                effect.volume = volume;
            if(panRange != null && panRange.length == 2)
                effect.pan = panRange[0] + (panRange[1]-panRange[0])*_random.nextFloat();
            else
                effect.pan = pan;
            if(delayRange != null && delayRange.length == 2)
                effect.delay = delayRange[0] + (delayRange[1]-delayRange[0])*_random.nextFloat();
            else
                effect.delay = _delay;
            return effect;
        }
    }
    /**
     * The default weight of 1 covers options created implicitly when an effect appears outside any
     * option element.
     */
    private class EventOption {
        AudioEffectType[] effects;
        float weight;

        public EventOption () {
            weight = 1;
        }
    }
    private class AudioEvent {
        EventOption[] options;
        String eventName;
    }
    
    /**
     * A delayed effect waiting in _effectQueue. Its timer counts down by update's dt, and the
     * effect plays once the timer reaches zero.
     */
    private class EffectQueueItem {
    	AudioEffect effect;
    	float timer;
    }
    
    private StringBuilder _stringBuilder;
    /**
     * Elements whose text is collected into _stringBuilder while _readString is true.
     */
    private String[] _tagsToRead;
    private boolean _readString;
    private SimpleXMLParser _parser;
    private HashMap<String,AudioEvent> _events;
    private ArrayList<EffectQueueItem> _effectQueue;
    private Random _random;

	/**
	 * _fadeDirection is -1 while fading out, 1 while fading in and 0 otherwise; _fadeTimer moves
	 * between 0 and _fadeTime.
	 */
	private Music _currentMusic;
	private String _nextMusicFile;
	private String _musicExtension;
	private float _fadeTime;
	private float _fadeTimer;
	private HashMap<String, Sound> _soundHandles;
	private IAudioSystem _system;
	private float _musicVolume;
	private float _effectVolume;
	private int _fadeDirection;
	private String _effectExtension;
	private boolean _musicMute;
	private boolean _effectMute;

    /**
     * effectExtension is appended after a dot to effect names when local sounds are loaded; music
     * always uses mp3. Music starts at half volume and effects at full volume.
     */
    public AudioManager(IAudioSystem system, String effectExtension) {
    	_system = system;
        _events = new HashMap<String, AudioManager.AudioEvent>();
        _effectQueue = new ArrayList<AudioManager.EffectQueueItem>();
        _random = new Random();
        _musicExtension = "mp3";
        _soundHandles = new HashMap<String, Sound>();
        _musicVolume = 0.5f;
        _effectVolume = 1.0f;
        _fadeDirection = 0;
        _musicMute = false;
        _effectMute = false;
        _effectExtension = effectExtension;
        
        if(Gdx.app.getType() != Application.ApplicationType.Desktop) {
        	desktopJarModeOn = false;
        }
    }
	/**
	 * During a fade, update rescales from this value on its next call, so the new level holds
	 * within the fade.
	 */
	public void setMusicVolume(float volume) {
		_musicVolume = volume;
		if(_currentMusic != null)
			_currentMusic.setVolume(_musicVolume);
	}
	/**
	 * Muting pauses rather than stops, so unmuting resumes from the same position.
	 */
	public void setMusicMute(boolean mute) {
		_musicMute = mute;
		if(_currentMusic != null) {
			if(mute) {
				_currentMusic.pause();
			}
			else if(!_currentMusic.isPlaying()) {
				
				_currentMusic.play();
			}
		}
	}
	/**
	 * Muted music is already paused, so pause and resume do nothing while muted, and resume cannot
	 * override the mute.
	 */
	public void pauseMusic() {
		if(_musicMute)
			return;
		if(_currentMusic != null)
			_currentMusic.pause();
	}
	public void resumeMusic() {
		if(_musicMute)
			return;
		if(_currentMusic != null)
			_currentMusic.play();
	}
	public void setEffectMute(boolean mute) {
		_effectMute = mute;
	}
	public boolean getMusicMute() {
		return _musicMute;
	}
	public boolean getEffectMute() {
		return _effectMute;
	}
	public void setEffectVolume(float volume) {
		_effectVolume = volume;
	}
	public float getMusicVolume() {
		return _musicVolume;
	}
	public float getEffectVolume() {
		return _effectVolume;
	}
	
	/**
	 * Without a native system the track is loaded locally and becomes _currentMusic. With one,
	 * playback is handed off and _currentMusic stays null.
	 */
	private void startMusic(String musicFile) {
		if(desktopJarModeOn)
			return;
		if(_system == null) {
			Logger.log("Play music "+ musicFile);
			playLocalMusic(musicFile);
		}
		else {
			_system.playMusic(musicFile);
		}
	}
	public void playMusic(String musicFile) {
		if(desktopJarModeOn)
			return;
		playMusic(musicFile, 1);
	}
	/**
	 * A track already playing locally starts a fade-out of fadeTime; update swaps in musicFile at
	 * the bottom of the fade and fades it back in. Otherwise the track starts at once. That
	 * includes every call made while an IAudioSystem is used, since only playLocalMusic sets
	 * _currentMusic.
	 */
	public void playMusic(String musicFile, float fadeTime) {
		if(desktopJarModeOn)
			return;
		if(_currentMusic != null) {
			_nextMusicFile = musicFile;
			_fadeTime = fadeTime;
			_fadeTimer = fadeTime;
			_fadeDirection = -1;
		}
		else {
			startMusic(musicFile);
		}
	}
	/**
	 * When true, every playback entry point returns without doing anything.
	 */
	private boolean desktopJarModeOn = false;
	/**
	 * Stops and disposes the previous Music before loading the new one so its resources are
	 * released. The new track loops at the current music volume. When muted it is created but not
	 * started, so unmuting can start it.
	 */
	private void playLocalMusic(String musicFile) {
		if(desktopJarModeOn)
			return;
		if(_currentMusic != null) {
			_currentMusic.stop();
			_currentMusic.dispose();
			_currentMusic = null;
		}
		FileHandle handle = Gdx.files.internal(musicFile+"."+_musicExtension);
		_currentMusic = Gdx.audio.newMusic(handle);
		if(!_musicMute)
			_currentMusic.play();
		_currentMusic.setVolume(_musicVolume);
		_currentMusic.setLooping(true);
	}

    /**
     * The callbacks fill _events during parse(). The temporary lists and the builder exist only
     * for that call. Events already loaded are kept, and a reloaded name replaces its entry.
     */
    public void loadEvents() {
        String text = Gdx.files.internal("data/audioEvents.xml").readString();

        _parser = new SimpleXMLParser(text);
        _parser.setListener(this);
        _options = new ArrayList<EventOption>();
        _effects = new ArrayList<AudioEffectType>();
        _tagsToRead = new String[]{"volume", "pitch", "delay", "pan"};
        _stringBuilder = new StringBuilder();
        _parser.parse();
        _options = null;
        _effects = null;
        _stringBuilder = null;
    }

    /**
     * Returns the rolled effects, including delayed ones not yet played, or null when the event is
     * unknown or has no options.
     */
    public AudioEffect[] playAudioEvent(String eventName) {
    	if(desktopJarModeOn)
    		return null;
        AudioEvent event = _events.get(eventName);
        if(event == null || event.options == null || event.options.length == 0) {
            Logger.logWarning("#Warning: no audio event named: "+eventName);
            return null;
        }
        EventOption option = null;
        if(event.options.length == 1)
            option = event.options[0];
        else {
            // Weighted pick: with weights 1 and 3, accum is 4 and r falls in [0, 4). An r up to 1
            // chooses the first option and anything above chooses the second, a 25/75 split.
            float accum = 0;
            for(int i = 0; i < event.options.length; i++)
                accum += event.options[i].weight;
            float r = _random.nextFloat() * accum;
            accum = 0;
            for(int i = 0; i < event.options.length; i++) {
                accum += event.options[i].weight;
                if(r <= accum) {
                    option = event.options[i];
                    break;
                }
            }
        }
        if(option == null) {
            Logger.logWarning("#Warning: Cannot play effect");
            return null;
        }
        AudioEffect[] instances = new AudioEffect[option.effects.length];
        for(int i = 0; i < option.effects.length; i++) {
            AudioEffectType type = option.effects[i];
            instances[i] = type.instantiate();
            
            // Effects with a positive delay go to the queue that update drains; the rest play
            // immediately.
            if(instances[i].delay > 0.f) {
            	EffectQueueItem item = new EffectQueueItem();
            	item.effect = instances[i];
            	item.timer = item.effect.delay;
            	_effectQueue.add(item);            	
            } else {
            	playEffect(instances[i]);
            }
        }
        return instances;
    }
    
    /**
     * The system path stores the returned handle on the effect and passes the effect's own volume.
     * Only the local path applies _effectVolume and the effect mute.
     */
    private void playEffect(AudioEffect effect) {
    	if(desktopJarModeOn)
    		return;
    	if(_system == null) {
    		Logger.log("Play effect "+ effect.effectName + " volume: "+effect.volume +" pitch: "+effect.pitch + " pan: "+effect.pan);
    		playLocalEffect(effect);
    	}
    	else {
    		effect.handle = _system.playEffect(effect.effectName, effect.volume, effect.pitch, effect.pan);
    	}
    }
    /**
     * Each Sound is loaded on first use from the effect name plus extension and cached by name for
     * later plays. This path leaves handle at -1.
     */
    private void playLocalEffect(AudioEffect effect) {
    	if(desktopJarModeOn || _effectMute)
    		return;
    	Sound soundFile = _soundHandles.get(effect.effectName);
    	if(soundFile == null) {
    		FileHandle file = Gdx.files.internal(effect.effectName+"."+_effectExtension);
    		soundFile = Gdx.audio.newSound(file);
        	_soundHandles.put(effect.effectName,soundFile);
    	}
        	
    	soundFile.play(_effectVolume * effect.volume, effect.pitch, effect.pan);
	}
	/**
	 * An event element opens _currentEvent. An option with a weight of 0 or more opens a new
	 * option, while a missing weight opens none. An effect creates an AudioEffectType from its
	 * file attribute; when no option is open it also opens an implicit one with weight 1, so
	 * effects listed directly under an event form a single option. Options and effects outside a
	 * named event are ignored.
	 */
	@Override
                    public void elementStarted(SimpleXMLParser sender, String elementName, HashMap<String, String> attributes) {
        if (elementName.equals("event")) {
            String eventName = attributes.get("name");
            if (eventName != null) {
                _currentEvent = new AudioEvent();
                _currentEvent.eventName = eventName;
            }
        } else if (elementName.equals("option")) {
            if(_currentEvent == null)
                return;
            float weight = -1;
            String weightAttr = attributes.get("weight");
            if (weightAttr != null)
                weight = Float.parseFloat(weightAttr);
            if (weight >= 0) {
                _currentOption = new EventOption();
                _currentOption.weight = weight;
                _options.add(_currentOption);
            }
        } else if (elementName.equals("effect")) {
            if(_currentEvent == null)
                return;
            String fileName = attributes.get("file");
            if (fileName != null)
                _currentEffect = new AudioEffectType(fileName);
            if (_currentOption == null) {
                _currentOption = new EventOption();
                _options.add(_currentOption);
            }
            // The effect is registered at its start tag. Its value tags, read later, modify the
            // same object through _currentEffect.
            _effects.add(_currentEffect);
        } else {
            // Value tags only switch on text collection; their text is parsed when the tag ends.
            for (String tag : _tagsToRead) {
                if (elementName.equals(tag)) {
                    _readString = true;
                    break;
                }
            }
        }
    }

    @Override
    public void charactersFound(SimpleXMLParser sender, String characters) {
        if (_readString)
            _stringBuilder.append(characters);
    }

    /**
     * A value tag's text applies to the open effect and is dropped when there is none. Pitch text
     * 0.9-1.1 becomes pitchRange {0.9, 1.1}, while 1.2 sets the fixed pitch. Closing an option
     * freezes the effects gathered since it opened into its array. Closing an event first does the
     * same for any option still open, such as an implicit one. It then stores the event under its
     * name, replacing an earlier event of that name.
     */
    @Override
    public void elementEnded(SimpleXMLParser sender, String elementName) {
        if (_readString) {
            String str = _stringBuilder.toString();
            if (_currentEffect != null) {
                // "0.8" sets a fixed value and "0.8-1.2" sets a range. Only a minus sign after a
                // digit splits, so "-0.5" and "-0.5--0.2" keep their signs. Any other number of
                // parts is ignored.
                String[] split = str.split("(?<=\\d)-");
                if (split.length == 1) {
                    if (elementName.equals("volume"))
                        _currentEffect.volume = Float.parseFloat(str);
                    if (elementName.equals("pitch"))
                        _currentEffect.pitch = Float.parseFloat(str);
                    if (elementName.equals("pan"))
                        _currentEffect.pan = Float.parseFloat(str);
                    if (elementName.equals("delay"))
                        _currentEffect._delay = Float.parseFloat(str);
                } else if (split.length == 2) {
                    float[] range = new float[]{Float.parseFloat(split[0]), Float.parseFloat(split[1])};
                    if (elementName.equals("volume"))
                        _currentEffect.volumeRange = range;
                    if (elementName.equals("pitch"))
                        _currentEffect.pitchRange = range;
                    if (elementName.equals("pan"))
                        _currentEffect.panRange = range;
                    if (elementName.equals("delay"))
                        _currentEffect.delayRange = range;
                }
            }
            // Reset so the next value tag starts with an empty buffer.
            _stringBuilder.setLength(0);
            _readString = false;
        }
        if (elementName.equals("event") && _currentEvent != null) {
            if (_currentOption != null) {
                AudioEffectType[] temp = new AudioEffectType[_effects.size()];
                _currentOption.effects = _effects.toArray(temp);
                _currentOption = null;
                _effects.clear();
            }
            EventOption[] temp = new EventOption[_options.size()];
            _currentEvent.options = _options.toArray(temp);
            _events.put(_currentEvent.eventName, _currentEvent);
            _currentEvent = null;
            _options.clear();
        } else if (elementName.equals("option") && _currentOption != null) {
            AudioEffectType[] temp = new AudioEffectType[_effects.size()];
            _currentOption.effects = _effects.toArray(temp);
            _currentOption = null;
            _effects.clear();
        } else if (elementName.equals("effect")) {
            _currentEffect = null;
        }
    }

    @Override
    public void errorOccured(SimpleXMLParser sender, String errorMessage) {
        Logger.logError("Error reading audio events: " + errorMessage);
    }
    
    /**
     * Walks the queue backwards so remove(i) does not shift items not yet visited. An effect with
     * delay 0.3 under dt 0.16 plays on the second call, when its timer reaches -0.02.
     */
    public void update(float dt) {
    	for(int i = _effectQueue.size()-1; i >= 0; i--) {
    		EffectQueueItem item = _effectQueue.get(i);
    		item.timer -= dt;
    		if(item.timer <= 0) {
    			playEffect(item.effect);
    			_effectQueue.remove(i);
    		}
    	}
    	
    	// Fade-out: volume follows _musicVolume * _fadeTimer / _fadeTime, so with fadeTime 1,
    	// music volume 0.5 and dt 0.25 the first call sets 0.375. A fadeTime of 0 reaches zero on
    	// the first call and skips the division. At zero the next track loads silently and fade-in
    	// begins with the timer at 0.
    	if(_fadeDirection < 0) {
    		_fadeTimer -= dt;
    		if(_fadeTimer <= 0) {
    			_fadeTimer = 0;
    			if(_nextMusicFile != null) {
    				playLocalMusic(_nextMusicFile);
    				_nextMusicFile = null;
    				_currentMusic.setVolume(0);
    				_fadeDirection = 1;
    			}
    			else
    				_currentMusic.stop();
    		}
    		else {
    			float normalized = _fadeTimer/_fadeTime;
    			_currentMusic.setVolume(_musicVolume * normalized);
    		}
    	}
    	else if(_fadeDirection > 0) {
    		_fadeTimer += dt;
    		if(_fadeTimer > _fadeTime) {
    			_fadeTimer = _fadeTime;
    			_fadeDirection = 0;
    		}
			float normalized = _fadeTime > 0 ? _fadeTimer/_fadeTime : 1;
    		_currentMusic.setVolume(_musicVolume *normalized);
    	}
    }

}
