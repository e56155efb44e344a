/*
 * Configures an alarm feature from its settings: the constructor reads four colors, defaulting to
 * black or white, and turns the optional additional_audio array into AlarmAudio entries. Whether
 * the feature is selected from the menu or embedded in a container, it builds an AlarmFragment
 * from a list of stream choices. That list is assembled at that moment from every stream of every
 * audio player feature the support interface reports. The external detail display type is refused
 * with a logged error.
 */
package com.quavaren.wallaby.feature;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.quavaren.wallaby.AlarmFragment;
import com.quavaren.wallaby.data.AlarmAudio;
import com.quavaren.wallaby.data.Stream;

import java.util.ArrayList;
import java.util.List;

/*
    Feature for setting alarms, using the app's audio streams as alarm sounds.
 */
public class Alarm extends Feature {
    protected int _highlightColor;
    protected int _headerColor;
    protected int _foregroundColor;
    protected int _backgroundColor;

    protected ArrayList<AlarmAudio> _additionalAudio;

    public Alarm(int id, String name, DisplayType displayType, String image,
                 List<String> deepLinks, String userLevel, int menuOrder,
                 DetailDisplayType detailDisplayType, int settingsId, JsonObject settings) {

        super(id, name, FeatureType.ALARM, displayType, image, deepLinks, userLevel,
                menuOrder, detailDisplayType, settingsId, settings);

        _highlightColor = getSettingColor("highlight_color", Color.BLACK);
        _headerColor = getSettingColor("section_header", Color.BLACK);
        _foregroundColor = getSettingColor("section_text", Color.BLACK);
        // The background defaults to white, while the highlight, header and text colors default to
        // black.
        _backgroundColor = getSettingColor("section_color", Color.WHITE);

        JsonArray additionalAudio = getSettingArray("additional_audio");
        // A missing array still leaves an empty list, so getAdditionalAudio never returns null;
        // each element present must be a JSON object for getAsJsonObject to succeed.
        if(additionalAudio != null) {
            _additionalAudio = new ArrayList<>(additionalAudio.size());
            for(JsonElement element : additionalAudio) {
                _additionalAudio.add(new AlarmAudio(element.getAsJsonObject()));
            }
        }
        else {
            _additionalAudio = new ArrayList<>(0);
        }

    }

    @Override
    public void onSelected(Context context, FeatureSupportInterface featureSupport) {
        // Only the external display type is rejected; every other type shows the fragment through
        // the support interface, and in the external case nothing is shown.
        if(_detailDisplayType != DetailDisplayType.EXTERNAL) {
            featureSupport.showFeatureFragment(this, prepareFragment(featureSupport));
        }
        else {
            Log.e(Alarm.class.getSimpleName(), "Alarm Feature cannot be used with external detail display type.");
        }
    }


    @Override
    public Fragment fragmentForContainer(Context context, FeatureSupportInterface featureSupport,
                                         boolean inRecyclerView) {

        // The inRecyclerView flag does not change the result: the same fragment setup as in
        // onSelected is used.
        return prepareFragment(featureSupport);
    }

    public int getForegroundColor() {
        return _foregroundColor;
    }

    public int getBackgroundColor() {
        return _backgroundColor;
    }

    public ArrayList<AlarmAudio> getAdditionalAudio() {
        return _additionalAudio;
    }


    private AlarmFragment prepareFragment(FeatureSupportInterface featureSupport) {
        // Rebuilt on every call, so the choices reflect the audio player features that exist when
        // the fragment is made.
        ArrayList<AlarmAudio> alarmStreams = new ArrayList<>();

        List<Feature> audioFeatures = featureSupport.getFeaturesOfType(FeatureType.AUDIO_PLAYER);
        for(Feature feature : audioFeatures) {
            // Features returned for the audio player type contribute streams only when they are
            // actually AudioPlayer instances.
            if(feature instanceof AudioPlayer) {
                AudioPlayer player = (AudioPlayer) feature;

                for(Stream stream : player.getStreams()) {
                    // The AAC URL is preferred; when it is null or empty the stream_hq URL is used
                    // instead, so a stream with only stream_hq set contributes that URL. The
                    // low-bandwidth URLs are never chosen here.
                    String streamUrl = stream.getAacUrl();
                    if(streamUrl == null || streamUrl.length() == 0) {
                        streamUrl = stream.getUrl();
                    }
                    alarmStreams.add(new AlarmAudio(stream.getId(), stream.getName(), streamUrl, true));
                }
            }
        }

        return AlarmFragment.newInstance(this, alarmStreams);
    }

}
