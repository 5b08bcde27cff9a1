/*
 * Plays chime and spoken announcements for the clock on one background thread. play bumps a shared
 * serial number and queues a task, and both the task and the streaming loop keep checking that
 * number, so a newer play, quiet or close cuts off older audio. Chimes are synthesized from notes,
 * voice clips come from VoiceBank, and both are joined into one 16-bit mono buffer at 22050 Hz.
 */
package cn.priveren.clock.tv;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.ToneGenerator;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class Announcer {
    private final ExecutorService player=Executors.newSingleThreadExecutor();
    private final VoiceBank.Source source;
    /**
     * Created lazily and only touched on the player thread, whose single worker keeps access
     * serial.
     */
    private VoiceBank bank;
    /**
     * Token of the latest request; volatile because the caller thread writes it while the player
     * thread reads it.
     */
    private volatile int serial;
    private boolean closed;
    Announcer(Context context){source=context.getApplicationContext().getAssets()::open;}
    void test(boolean sound,boolean tts)
    {
        play("level",VoiceText.TEST,sound,tts);
    }
    /**
     * Note frequencies in hertz for each chime id; unknown ids fall back to a three-note pattern.
     */
    static int[]notes(String id){return switch(id){case"start"->new int[]{523,659};case"pause"->new int[]{659,523};case"end"->new int[]{784,988,1175,1568,1175};case"level"->new int[]{659,831,988,1319};case"ten"->new int[]{1047,1047,1047};case"warning"->new int[]{784,988};case"break"->new int[]{988,784,659};default->new int[]{880,660,880};};}
    static short[]samples(String id)
    {
        // Each note lasts 5953 samples and notes start every 3417 samples, so they overlap; two
        // notes give 3417+5953=9370 samples.
        final int length=5953,step=3417;int[]freq=notes(id);
        short[]out=new short[step*(freq.length-1)+length];
        // The envelope ramps up over 8 ms, decays as e^(-12t) and fades over the last 260 samples
        // to avoid clicks, with a quieter second harmonic added.
        for(int j=0;j<freq.length;j++)for(int i=0;i<length;i++){double time=i/(double)VoiceBank.RATE;double env=Math.min(1,time/.008)*Math.exp(-12*time)*Math.min(1,(length-i)/260.0);double phase=2*Math.PI*freq[j]*time;out[j*step+i]+=(short)(env*15000*(Math.sin(phase)+.18*Math.sin(phase*2)));}
        return out;
    }
    void play(String id,String text,boolean sound,boolean tts)
    {
        // The serial is bumped even when both outputs are off, so such a call still silences
        // earlier audio.
        if(closed)return;final int token=++serial;if(!sound&&!tts)return;
        player.execute(()->
        {
            if(token!=serial)return;
            short[]voice=new short[0];
            if(tts)try
            {
                if(bank==null)bank=new VoiceBank(source);
                voice=bank.speak(text);
            }
            catch(IOException|RuntimeException e){Log.e("TavernTV","Cannot load voice clip",e);}
            if(token!=serial)return;       // A newer message has priority.
            try
            {
                // A failed clip load leaves voice empty so the chime still plays; if the track
                // itself fails, a ToneGenerator beep stands in for the chime.
                short[]pcm=VoiceBank.join(sound?samples(id):new short[0],voice);
                if(pcm.length>0)stream(pcm,token);
            }
            catch(RuntimeException e){Log.e("TavernTV","Audio output unavailable",e);if(sound&&token==serial)beep();}
        });
    }
    private void stream(short[]pcm,int token)
    {
        int min=AudioTrack.getMinBufferSize(VoiceBank.RATE,AudioFormat.CHANNEL_OUT_MONO,AudioFormat.ENCODING_PCM_16BIT),size=Math.max(8192,min);
        AudioTrack track=new AudioTrack(AudioManager.STREAM_MUSIC,VoiceBank.RATE,AudioFormat.CHANNEL_OUT_MONO,AudioFormat.ENCODING_PCM_16BIT,size,AudioTrack.MODE_STREAM);
        try
        {
            if(track.getState()!=AudioTrack.STATE_INITIALIZED)throw new IllegalStateException("Audio init");
            if(token!=serial)return;track.play();
            // Pad with silence so the whole clip is pushed through the buffer.
            int offset=0,tail=Math.max(2756,size/2),chunk=1024;short[]silence=new short[chunk];
            // Each pass writes at most 1024 samples and advances by what the track accepted; a
            // non-positive count aborts so the loop cannot spin.
            while(token==serial&&offset<pcm.length+tail)
            {
                int count=offset>=pcm.length?track.write(silence,0,chunk):track.write(pcm,offset,Math.min(chunk,pcm.length-offset));
                if(count<=0)throw new IllegalStateException("Audio write "+count);
                offset+=count;
            }
            // Waits for the play head to reach the clip end, capped at 1.5 s plus the buffer's
            // duration; a size of 8192 bytes adds 8192*500/22050 = 185 ms.
            long released=SystemClock.elapsedRealtime()+1500+size*500L/VoiceBank.RATE;
            while(token==serial&&track.getPlaybackHeadPosition()<pcm.length&&SystemClock.elapsedRealtime()<released)SystemClock.sleep(20);
            track.pause();track.flush();
        }
        finally{track.release();}
    }
    private void beep()
    {
        ToneGenerator tone=null;
        // Sleeps slightly longer than the 220 ms tone so it finishes before release.
        try{tone=new ToneGenerator(AudioManager.STREAM_MUSIC,75);tone.startTone(ToneGenerator.TONE_PROP_BEEP,220);SystemClock.sleep(240);}
        catch(RuntimeException ignored){}
        finally{if(tone!=null)tone.release();}
    }
    void quiet(){serial++;}
    /**
     * After close, play returns at once and the executor accepts no new tasks.
     */
    void close(){closed=true;quiet();player.shutdown();}
}
