/*
 * Fills one vehicle detail row: the constructor looks up the row's views once, and bind writes the
 * VIN and purchase date, then shows or hides the secondary user section and the add-user controls
 * from string flags. When add-user is enabled, the button opens AddUserActivity carrying the phone
 * number and VIN.
 */
package app.vehicle.list;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavorio.smartlink.R;
import com.quavorio.smartlink.hts.authentication.AddUserActivity;

import adapter.SecondaryUsersAdapter;

public class VehicleDetailViewHolder extends BaseViewHolder {

    private TextView vinNumberText;
    private TextView dopText;
    private TextView userCountText;
    private Button addUserButton;
    private RelativeLayout addUserLayout;
    private ListView secondaryUsersList;
    /**
     * Used to load the font asset, build the users adapter and start AddUserActivity.
     */
    private Context context;

    private View divider1;
    private View divider2;
    private Typeface typeface;

    public VehicleDetailViewHolder(View view,Context context) {
        super(view);

        this.context = context;

        vinNumberText = view.findViewById(R.id.tv_vin_number);
        dopText = view.findViewById(R.id.tv_dop);
        userCountText = view.findViewById(R.id.tv_users);
        addUserButton = view.findViewById(R.id.btn_add_user);
        secondaryUsersList = view.findViewById(R.id.list_secondary_users);
        addUserLayout = view.findViewById(R.id.layout_add_user);

        divider1 = view.findViewById(R.id.divider_1);
        divider2 = view.findViewById(R.id.divider_2);


    }

    public void bind(final VehicleDetail vehicleDetail) {
        vinNumberText.setText(vehicleDetail.getVinNumberValue());
        dopText.setText(vehicleDetail.getDateOfPurchase());
        // A value of "0" hides the count, the user list and divider 1. A null value throws here.
        if(vehicleDetail.getSecondaryUserCount().equalsIgnoreCase("0")){
            userCountText.setVisibility(View.GONE);
            secondaryUsersList.setVisibility(View.GONE);
            divider1.setVisibility(View.GONE);
        }else{
            divider1.setVisibility(View.VISIBLE);
            userCountText.setVisibility(View.VISIBLE);

            // A non-zero count with a null or empty name array shows the count but hides the list;
            // the ids array is not checked here.
            if (vehicleDetail.getSecondaryUsers() != null && vehicleDetail.getSecondaryUsers().length > 0) {

                secondaryUsersList.setVisibility(View.VISIBLE);
                // A new adapter is built on each bind that reaches this branch, so the visible
                // list shows this vehicle's users and not a recycled row's.
                secondaryUsersList.setAdapter(new SecondaryUsersAdapter(context, vehicleDetail.getSecondaryUsers(),vehicleDetail.getSecondaryUserIds()));
            }else{
                secondaryUsersList.setVisibility(View.GONE);
            }

        }

        // The font is loaded from assets on every bind, whether or not the button is shown.
        typeface = Typeface.createFromAsset(context.getAssets(), "fonts/openSans_semiBold.ttf");


        // Same null rule as the count check: a null flag throws before any add-user view is
        // touched.
        if(vehicleDetail.getAddUserFlag().equalsIgnoreCase("0")){
            divider2.setVisibility(View.GONE);
            addUserLayout.setVisibility(View.GONE);
        }else{

            divider2.setVisibility(View.VISIBLE);
            addUserLayout.setVisibility(View.VISIBLE);


            addUserButton.setTypeface(typeface);
            // The listener captures this bind's vehicleDetail; rebinding replaces it, so a
            // recycled row opens the screen for its current vehicle.
            addUserButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent addUserIntent = new Intent(context, AddUserActivity.class);
                    addUserIntent.putExtra("primaryPhoneNumber",vehicleDetail.getPrimaryPhoneNumber());
                    addUserIntent.putExtra("vinNumber",vehicleDetail.getVinNumberValue());

                    context.startActivity(addUserIntent);
                }
            });

        }

    }
}
