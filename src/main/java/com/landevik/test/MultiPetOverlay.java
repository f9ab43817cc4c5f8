/*
 * Shows up to six image windows as system overlays, one per id, each created on the first frame
 * for an unknown id and updated by later frames. Each window's touch listener makes it the
 * selected pet and turns drags into moves, which OverlayPlacement.petPosition clamps to the
 * screen. Positions go out through Events.input and selection changes through Events.selected.
 * resize and center act only on the selected window. The overlay owns every bitmap passed to frame
 * and recycles it once it is replaced or dropped.
 */
package com.landevik.test;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;

public final class MultiPetOverlay {
    public interface Events { void input(int id,int x,int y,boolean drag,boolean single); void selected(); }
    private final MainActivity activity; private final WindowManager wm; private final Events events;
    /**
     * Insertion order in pets decides which pet becomes selected after a removal; ids in removed
     * are never taken out, so frame never rebuilds a window for them.
     */
    private final LinkedHashMap<Integer,Pet> pets=new LinkedHashMap<>(); private final HashSet<Integer> removed=new HashSet<>();
    private Pet selected;
    public MultiPetOverlay(MainActivity a,WindowManager w,Events e){activity=a;wm=w;events=e;}
    /**
     * Converts dp to pixels, e.g. 230 at density 2.0 gives 460.
     */
    private int dp(double v){return (int)Math.round(v*activity.getResources().getDisplayMetrics().density);}
    /**
     * Real metrics include system bar areas, so clamping uses the full physical screen as {width,
     * height}.
     */
    private int[] screen(){DisplayMetrics m=new DisplayMetrics();activity.getWindowManager().getDefaultDisplay().getRealMetrics(m);return new int[]{m.widthPixels,m.heightPixels};}
    private void bound(Pet pet){int[] s=screen();int[] pos=OverlayPlacement.petPosition(pet.params.x,pet.params.y,pet.params.width,pet.params.height,s[0],s[1]);pet.params.x=pos[0];pet.params.y=pos[1];}
    public void frame(int id,Bitmap bitmap,double scale){
        // Frames that arrive after remove for this id are recycled so nothing leaks.
        if(removed.contains(id)){bitmap.recycle();return;}
        Pet pet=pets.get(id);
        if(pet==null){
            // The cap is not recorded, so a seventh id is refused again on each of its frames.
            if(pets.size()>=6){bitmap.recycle();return;}
            pet=new Pet(); final Pet target=pet; pet.id=id; pet.view=new ImageView(activity); pet.view.setScaleType(ImageView.ScaleType.FIT_XY); pet.view.setContentDescription("柚松屋桌宠");
            // Size is 230×298 dp times scale; with three pets already shown, the staggering below
            // puts the fourth at column offset -65 dp and row offset +50 dp.
            pet.params=new WindowManager.LayoutParams(dp(230*scale),dp(298*scale),WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE|WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,PixelFormat.TRANSLUCENT);
            // New pets are staggered in a grid of three per row around the screen centre
            pet.params.gravity=Gravity.LEFT|Gravity.TOP; int[] s=screen(); pet.params.x=(s[0]-pet.params.width)/2+((pets.size()%3)-1)*dp(65); pet.params.y=(s[1]-pet.params.height)/2+(pets.size()/3)*dp(50); bound(pet);
            // Single-element arrays let the lambda keep per-window touch state between events.
            final float[] start=new float[2]; final int[] origin=new int[2]; final long[] time=new long[1]; final boolean[] dragged=new boolean[1];
            // A touch only becomes a drag after 100 ms and a movement of more than 3 dp
            pet.view.setOnTouchListener((v,e)->{switch(e.getActionMasked()){case MotionEvent.ACTION_DOWN:selected=target;events.selected();start[0]=e.getRawX();start[1]=e.getRawY();origin[0]=target.params.x;origin[1]=target.params.y;time[0]=e.getEventTime();dragged[0]=false;return true;
                // Deltas are measured from the down point, not the previous event, and once set
                // the drag flag stays set until up; e.g. 3 px right and 4 px down after 100 ms
                // gives 5 px, a drag at density 1.
                case MotionEvent.ACTION_MOVE:{float dx=e.getRawX()-start[0],dy=e.getRawY()-start[1];if(e.getEventTime()-time[0]>=100&&Math.hypot(dx,dy)>dp(3))dragged[0]=true;if(dragged[0]){target.params.x=origin[0]+Math.round(dx);target.params.y=origin[1]+Math.round(dy);bound(target);wm.updateViewLayout(target.view,target.params);events.input(target.id,target.params.x,target.params.y,true,false);events.selected();}return true;}
                // single is true only for an up that never became a drag, so a cancel never counts
                // as a tap.
                case MotionEvent.ACTION_UP:case MotionEvent.ACTION_CANCEL:events.input(target.id,target.params.x,target.params.y,false,!dragged[0]&&e.getActionMasked()==MotionEvent.ACTION_UP);dragged[0]=false;return true;} return true;});
            pets.put(id,pet); wm.addView(pet.view,pet.params); if(selected==null)selected=pet;
        }
        // The old bitmap is recycled only after the view shows the new one, and never when the
        // same bitmap is passed again.
        Bitmap old=pet.bitmap; pet.bitmap=bitmap; pet.view.setImageBitmap(bitmap); if(old!=null&&old!=bitmap)old.recycle();
    }
    /**
     * Returns the selected pet's live params object, so callers see later moves.
     */
    public WindowManager.LayoutParams anchor(){return selected==null?null:selected.params;}
    public int selectedId(){return selected==null?-1:selected.id;}
    public int count(){return pets.size();}
    public void resize(double scale){if(selected==null)return;selected.params.width=dp(230*scale);selected.params.height=dp(298*scale);bound(selected);wm.updateViewLayout(selected.view,selected.params);events.selected();}
    public void center(){if(selected==null)return;int[] s=screen();selected.params.x=(s[0]-selected.params.width)/2;selected.params.y=(s[1]-selected.params.height)/2;bound(selected);wm.updateViewLayout(selected.view,selected.params);events.input(selected.id,selected.params.x,selected.params.y,false,false);events.selected();}
    /**
     * The id is recorded before the lookup, so even an unknown id blocks its future frames;
     * selection falls back to the oldest remaining pet.
     */
    public void remove(int id){removed.add(id);Pet pet=pets.remove(id);if(pet==null)return;try{wm.removeView(pet.view);}catch(Exception ignored){}pet.view.setImageDrawable(null);if(pet.bitmap!=null)pet.bitmap.recycle();if(selected==pet)selected=pets.isEmpty()?null:pets.values().iterator().next();events.selected();}
    /**
     * Iterates over a copy because remove changes the map.
     */
    public void clear(){for(int id:new ArrayList<>(pets.keySet()))remove(id);}
    private final class Pet{int id;ImageView view;WindowManager.LayoutParams params;Bitmap bitmap;}
}
