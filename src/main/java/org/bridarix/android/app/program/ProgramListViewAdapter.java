/*
 * Binds a list of EventData to list rows, each showing a thumbnail, five text fields and a
 * favourite star. getView reuses or inflates a row, sets the star from the event's favourite flag,
 * loads the image with Picasso and fills the texts. Tapping the star checks the flag again at
 * click time, swaps the icon, shows a toast and asks the DataManager's events to add or remove
 * that event as a favourite.
 */
package org.bridarix.android.app.program;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.bridarix.android.app.Data.EventData;
import org.bridarix.android.app.R;
import org.bridarix.android.app.datamodel.DataManager;

public class ProgramListViewAdapter extends ArrayAdapter<EventData> {
        private Context context;
    /**
     * This is the same list reference passed to the superclass, so getView indexes the list whose
     * size the adapter reports.
     */
    private ArrayList<EventData> events;

    private String TAG = ProgramListViewAdapter.class.getSimpleName();

    private DataManager dataManager;


    public ProgramListViewAdapter(Context context, ArrayList<EventData> events){
        super(context,R.layout.program_listview_item, events);
        this.context = context;
        this.events = events;

        // Fetched once per adapter and used by every star click to store favourite changes.
        dataManager = DataManager.getInstance(context);

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A recycled row is reused as is; a new one is inflated only when none is given, with
        // attachToRoot false because the list attaches rows itself.
        if(convertView == null) {
            convertView = inflater.inflate(R.layout.program_listview_item, parent, false);
        }

        ImageView thumbnailImage = (ImageView)convertView.findViewById(R.id.imageView);

        final ImageView favouriteImage = (ImageView)convertView.findViewById(R.id.imageView2);
        // The icon is set on every bind because a recycled row may still show the star of the
        // event it held before.
        if(!events.get(position).isFavourite()){
            favouriteImage.setImageResource(R.drawable.ic_zvezdica_prazna);

        }else{
            favouriteImage.setImageResource(R.drawable.ic_zvezdica_polna);
        }
        // A new listener is attached on each bind, replacing any earlier one, so a recycled row's
        // star acts on the event now at this position.
        favouriteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.w("EventListViewAdapter", "favourite star clicked");
                Log.w("EventListViewAdapter", favouriteImage.getTag().toString());
                // The flag is read when tapped rather than when bound, so the choice between
                // adding and removing follows the event's state at that moment.
                if(!events.get(position).isFavourite()){
                    Toast.makeText(context,"Dogodek dodan med priljubljene. Obve\u0161\u010deni boste 3 ure pred za\u010detkom dogodka.",Toast.LENGTH_SHORT).show();
                    favouriteImage.setImageResource(R.drawable.ic_zvezdica_polna);
                    favouriteImage.setTag("selected");
                    dataManager.events.addToFavourites(events.get(position));
                }else
                {
                    Toast.makeText(context,"Dogodek odstranjen iz priljubljenih.",Toast.LENGTH_SHORT).show();
                    favouriteImage.setImageResource(R.drawable.ic_zvezdica_prazna);
                    favouriteImage.setTag("unselected");
                    dataManager.events.removeFromFavourites(events.get(position));

                }
            }
        });

        // Picasso loads the image in the background, showing the loading placeholder until it
        // arrives and the error drawable if loading fails.
        Picasso.with(context)
                .load(events.get(position).getImageURL())
                .placeholder(R.drawable.placeholder_loading)
                .error(R.drawable.placeholder_error)
                .into(thumbnailImage);


        // The text views use generic ids: textView takes the title, textView2 the venue, textView3
        // the time, textView4 the fee and textView5 the genre.
        TextView title = (TextView)convertView.findViewById(R.id.textView);
        title.setText(events.get(position).getTitle());

        TextView geo = (TextView)convertView.findViewById(R.id.textView2);
        geo.setText(events.get(position).getVenue());

        TextView datetime = (TextView)convertView.findViewById(R.id.textView3);
        datetime.setText(events.get(position).getEventTime());

        TextView tickets = (TextView)convertView.findViewById(R.id.textView4);
        tickets.setText(events.get(position).getFee());

        TextView genre = (TextView)convertView.findViewById(R.id.textView5);
        genre.setText(events.get(position).getGenre());

        return convertView;
    }
}
