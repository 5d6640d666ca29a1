/*
 * Binds a vehicle group row and animates its expand arrow. Click handling comes from
 * ExpandableViewHolder, which calls setExpanded before animateExpansion; setExpanded fixes the
 * arrow's resting rotation and the animation plays on top of it, so the two must stay in that
 * order. bind styles the row by the primary flag and formats the secondary user count.
 */
package app.vehicle.list;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavorio.smartlink.R;

public class VehicleGroupViewHolder extends ExpandableViewHolder {

    private TextView carNameText;
    private TextView carNumberText;
    private TextView secondaryUsersCountText;
    private LinearLayout secondaryUsersCountLayout;
    private ImageView primaryUserIcon;
    private ImageView expandToggleIcon;
    private Context context;

    public VehicleGroupViewHolder(View v, Context context) {
        super(v);
        this.context = context;
        carNameText = v.findViewById(R.id.tv_car_name);
        carNumberText = v.findViewById(R.id.tv_car_number);
        secondaryUsersCountText = v.findViewById(R.id.tv_secondary_users_count);
        secondaryUsersCountLayout = v.findViewById(R.id.layout_secondary_user_count);
        primaryUserIcon = v.findViewById(R.id.iv_primary_user);
        expandToggleIcon = v.findViewById(R.id.btn_expand_toggle);
    }


    /**
     * A view animation adds its angle to the view's own rotation. Expanding: rotation is already
     * 180, the animation runs -180 to 0, so the arrow appears to turn from 0 to 180. Collapsing:
     * rotation is 0, the animation runs 180 to 0, so it turns from 180 back to 0. The pivot is the
     * icon's centre, the run takes 200 ms, and fillAfter keeps the end state.
     */
    @Override
    public void animateExpansion(boolean reverse) {
        super.animateExpansion(reverse);
        RotateAnimation rotateAnimation;
        if (reverse) {
            rotateAnimation = new RotateAnimation(180f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        } else {
            rotateAnimation = new RotateAnimation(-180f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        }
        rotateAnimation.setDuration(200);
        rotateAnimation.setFillAfter(true);
        expandToggleIcon.startAnimation(rotateAnimation);
    }

    @Override
    public void setExpanded(boolean expanded) {
        super.setExpanded(expanded);
        if (expanded) {
            expandToggleIcon.setRotation(180f);
        } else {
            expandToggleIcon.setRotation(0f);
        }
    }

    public void bind(VehicleGroup vehicleGroup) {
        carNumberText.setText(vehicleGroup.getCarNumber());


        if(vehicleGroup.getPrimaryFlag().equalsIgnoreCase("1")){

            carNameText.setTextColor(context.getResources().getColor(R.color.row_parent_vehicle_name_color));
            primaryUserIcon.setVisibility(View.VISIBLE);
            secondaryUsersCountLayout.setVisibility(View.VISIBLE);
            String secondaryUsersCountString = vehicleGroup.getSecondaryUsersCount();
            // Throws NumberFormatException if the count is null or not an integer.
            int secondaryUsersCount = Integer.parseInt(secondaryUsersCountString);

            String secondaryUserStr ="Users";

               String secondaryUsersCountDisplayString;
               // Only counts above 1 use "Users"; 1, 0 and negatives get "User", e.g. 3 gives
               // "Users" and 1 gives "User".
               if(secondaryUsersCount > 1){
                   secondaryUsersCountDisplayString = String.format(context.getResources().getString(R.string.secondary_users_count), secondaryUsersCount,secondaryUserStr);
               }else{
                   secondaryUserStr = "User";
                   secondaryUsersCountDisplayString = String.format(context.getResources().getString(R.string.secondary_users_count), secondaryUsersCount,secondaryUserStr);
               }

            secondaryUsersCountText.setText(secondaryUsersCountDisplayString);
        }else{
            // Any flag other than "1" draws a white name and hides the icon and the count.
            carNameText.setTextColor(context.getResources().getColor(android.R.color.white));
            primaryUserIcon.setVisibility(View.GONE);
            secondaryUsersCountLayout.setVisibility(View.GONE);
        }
        carNameText.setText(vehicleGroup.getCarName());
    }


}
