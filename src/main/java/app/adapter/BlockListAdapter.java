package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ixririx.ioicommunity.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BlockListAdapter extends SimpleAdapter{

private Context context;
	
	public LayoutInflater inflater = null;
	
	
    public BlockListAdapter(Context context, List<? extends Map<String, ?>> data,
            int resource, String[] from, int[] to)
    {
        super(context, data, resource, from, to);
        this.context = context;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
    }
    
    @Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A recycled row is reused as is; only a null convertView inflates a new row.
		if(view==null)
			view = inflater.inflate(R.layout.list_block_list, null);
		
		// SimpleAdapter.getItem returns the map at this position, so each entry in the data list
		// must be a HashMap with String values for this cast.
		HashMap<String, String> data = (HashMap<String, String>) this.getItem(position);
		TextView tv_typeIcon = (TextView)view.findViewById(R.id.tv_name);
		
		String nameValue = data.get("name");
		String name = "";
		try {
			// Initials come from the first two space-separated words, e.g. "Block East" splits
			// into two words and gives "BE".
			String[] names = nameValue.split(" ");
			
			name = String.valueOf(names[0].charAt(0)) + String.valueOf(names[1].charAt(0));
			
		}
		catch (Exception e) {
			// A single word leaves names with one element, so names[1] throws and only the first
			// character is used, e.g. "Tower" gives "T".
			name = String.valueOf(nameValue.charAt(0));
		}
		
		com.amulyakhare.textdrawable.util.ColorGenerator generator = com.amulyakhare.textdrawable.util.ColorGenerator.DEFAULT;
		int color = Color.parseColor("#4ccff6");
		com.amulyakhare.textdrawable.TextDrawable.IConfigBuilder builder = com.amulyakhare.textdrawable.TextDrawable.builder().beginConfig();
		builder.useFont(Typeface.SERIF);
		builder.endConfig().buildRound(name, color);
		tv_typeIcon.setText(nameValue);
		
		return view;
	}
}
