/*
 * Lets the user describe an office they want found: they pick a city, then a district of that
 * city, an area band and a price band from bottom dialogs, toggle extra requirements in a grid,
 * type details, and submit. Each dialog writes the chosen ids or bounds into fields of the
 * fragment, and clickSubmit sends those fields with the grid's comma-joined selections through
 * ServiceProvider.delegateFindOffice. The district dialog depends on the cityId set by the city
 * dialog, and choosing a new city resets the district. A successful response finishes the host
 * activity.
 */
package com.dorvanor.android.office;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.dorvanor.android.R;
import com.dorvanor.android.app.TTApplication;
import com.dorvanor.android.datamodel.CityModel;
import com.dorvanor.android.datamodel.DistinctModel;
import com.dorvanor.android.json.JsonObject;
import com.dorvanor.android.json.JsonValue;
import com.dorvanor.android.net.INetRequest;
import com.dorvanor.android.net.INetResponse;
import com.dorvanor.android.service.ServiceProvider;
import com.dorvanor.android.titlebar.ITitleBar;
import com.dorvanor.android.titlebar.TitleBar;
import com.dorvanor.android.titlebar.TitleBarUtils;
import com.dorvanor.android.utils.CityDataHelper;
import com.dorvanor.android.utils.Methods;
import com.dorvanor.android.utils.ServiceError;
import com.dorvanor.android.view.MyGridView;
import com.dorvanor.android.view.TTDialog;

import java.util.ArrayList;
import java.util.List;

public class DelegateFindOfficeFragment extends Fragment implements
		ITitleBar {

	@InjectView(R.id.fragment_tb)
	TitleBar fragmentTb;

	@InjectView(R.id.city_text)
	TextView cityText;
	
	@InjectView(R.id.city)
	LinearLayout city;

	@InjectView(R.id.distinct_text)
	TextView distinctText;
	@InjectView(R.id.distinct)
	LinearLayout distinct;

	@InjectView(R.id.area_text)
	TextView areaText;
	@InjectView(R.id.area)
	LinearLayout area;

	@InjectView(R.id.price_text)
	TextView priceText;
	@InjectView(R.id.price)
	LinearLayout price;
	
	@InjectView(R.id.extra_info)
	MyGridView extraInfo;

	@InjectView(R.id.more_info)
	EditText moreInfo;
	
	@InjectView(R.id.submit_btn)
	Button submitBtn;
	
	/**
	 * Zero means no city has been chosen yet; clickDistinct refuses to open until it is non-zero.
	 */
	private int cityId;
	
	/**
	 * Zero when no district is chosen, including right after a city change; it is sent to the
	 * server as is.
	 */
	private int distinctId;
	
	private String place;

	/**
	 * Labels and bounds are parallel arrays: the dialog position indexes all three, so the area
	 * resources must have the same length and order.
	 */
	private String[] areaItems = TTApplication.getContext().getResources()
			.getStringArray(R.array.select_area_items);
	private int[] areaLowerItems = TTApplication.getContext().getResources()
			.getIntArray(R.array.area_lower);
	private int[] areaUpperItems = TTApplication.getContext().getResources()
			.getIntArray(R.array.area_upper);

	/**
	 * Same parallel layout as the area arrays, used for the price bands.
	 */
	private String[] priceItems = TTApplication.getContext().getResources()
			.getStringArray(R.array.select_price_items);
	private int[] priceLowerItems = TTApplication.getContext().getResources()
			.getIntArray(R.array.price_lower);
	private int[] priceUpperItems = TTApplication.getContext().getResources()
			.getIntArray(R.array.price_upper);
	
	/**
	 * -1 marks a band that was not picked; clickSubmit passes these values unchanged when the user
	 * skips a dialog.
	 */
	private int priceUpper = -1;
	private int priceLower = -1;
	private int areaUpper = -1;
	private int areaLower = -1;

	private MyGridAdapter myGridAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_delegate_find_office, null);
		ButterKnife.inject(this, v);
		fragmentTb.setTitleBarListener(this);
        
        // Fills the grid with one unselected GridItem per extra_info_items entry; setData copies
        // the entries into the adapter's own list.
        myGridAdapter = new MyGridAdapter();
        extraInfo.setAdapter(myGridAdapter);
        String[] extraInfoItems = getResources().getStringArray(R.array.extra_info_items);
        List<GridItem> list = new ArrayList<GridItem>();
        for(int i = 0; i < extraInfoItems.length; i ++){
			GridItem griditem = new GridItem();
			griditem.content = extraInfoItems[i];
			griditem.isSelected = false;
			list.add(griditem);
		}
        myGridAdapter.setData(list);
		return v;
	}
	
	
	@OnClick(R.id.city)
	void clickCity(){
		// Offers city names in the order CityDataHelper returns them; with no cities nothing opens
		// and the current selection stays.
		final List<CityModel> cityList = CityDataHelper.getInstance().getCities();
		if(cityList == null || cityList.size() == 0){
			return;
		}
		String[] cityItems = new String[cityList.size()];
		for(int i = 0; i < cityList.size(); i ++){
			cityItems[i] = cityList.get(i).name;
		}
		
		TTDialog dialog = new TTDialog.Builder(getActivity()).setItems(cityItems, new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				cityText.setText(cityList.get(position).name);
				// A district belongs to its city, so picking another city clears the chosen one.
				if(cityId != cityList.get(position).id){
					distinctId = 0;
					place = null;
					distinctText.setText("");
				}
				cityId = cityList.get(position).id;
				
			}
		}).showBottomButton(false).create();
		dialog.show();
	}
	
	@OnClick(R.id.distinct)
	void clickDistinct(){
		if(cityId == 0){
			Methods.showToast("请先选择城市！");
			return;
		}
		final List<CityModel> cityList = CityDataHelper.getInstance().getCities();
		final List<DistinctModel> distinctList = new ArrayList<DistinctModel>();
		if(cityList == null || cityList.size() == 0){
			return;
		}
		// Copies the districts of the chosen city only; if cityId is no longer in the list, the
		// dialog opens with no items.
		for(int i = 0; i < cityList.size(); i ++){
			if(cityId == cityList.get(i).id){
				distinctList.addAll(cityList.get(i).distinctList);
				break;
			}
		}	
		String[] distinctItems = new String[distinctList.size()];
		for(int i = 0; i < distinctList.size(); i ++){
			distinctItems[i] = distinctList.get(i).name;
		}
		
		TTDialog dialog = new TTDialog.Builder(getActivity()).setItems(distinctItems, new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				distinctText.setText(distinctList.get(position).name);
				distinctId = distinctList.get(position).id;
				// place keeps the district name alongside its id; the city listener clears both
				// together.
				place = distinctList.get(position).name;
			}
		}).showBottomButton(false).create();
		
		dialog.show();
		
	}

	@OnClick(R.id.area)
	void clickArea() {
		TTDialog dialog = new TTDialog.Builder(getActivity())
				.setItems(areaItems, new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						areaText.setText(areaItems[position]);
						// The clicked position picks the matching bounds, e.g. position 2 sets
						// areaUpper to area_upper[2] and areaLower to area_lower[2].
						areaUpper = areaUpperItems[position];
						areaLower = areaLowerItems[position];
					}
				}).showBottomButton(false).create();
		dialog.show();
	}

	@OnClick(R.id.price)
	void clickPrice() {
		TTDialog dialog = new TTDialog.Builder(getActivity())
				.setItems(priceItems, new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						priceText.setText(priceItems[position]);
						// Same position lookup as clickArea, against the price arrays.
						priceUpper = priceUpperItems[position];
						priceLower = priceLowerItems[position];
					}
				}).showBottomButton(false).create();
		dialog.show();
	}
	
	@OnClick(R.id.submit_btn)
	void clickSubmit(){
		// Trimmed detail text is required, so whitespace-only input is rejected before any
		// request.
		if(TextUtils.isEmpty(moreInfo.getText().toString().trim())){
			Methods.showToast("请填写您的详细需求");
			return;
		}
		// Only the detail text is checked, so cityId and distinctId may still be 0 and the bounds
		// -1 here.
		ServiceProvider.delegateFindOffice( moreInfo.getText().toString().trim(), cityId, distinctId, 
				priceUpper, priceLower, areaUpper, areaLower, myGridAdapter.getSelectedItems(),
				new INetResponse() {
					
					@Override
					public void response(INetRequest req, JsonValue obj) {
						// Only a JsonObject response is inspected; noError shows the server
						// message as a toast on failure, so this listener handles only success.
						if(obj instanceof JsonObject){
							JsonObject map = (JsonObject) obj;
							if(ServiceError.noError(map)){
								Methods.showToast("委托找房成功");
								// getActivity() is null if the fragment was detached before
								// the response came back.
								if(getActivity() != null){
									getActivity().finish();
								}
							}
						}
					}
				});
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Releases the injected views so the fragment does not hold them after its view is
		// destroyed.
		ButterKnife.reset(this);
	}

	@Override
	public void preTitleBar(ViewGroup titleBar) {

	}

	@Override
	public View getLeftView(Context c, ViewGroup parentView) {
		// Tapping the back arrow finishes the host activity.
		View leftView = TitleBarUtils.getLeftBackView(getActivity());
		leftView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
		return leftView;
	}

	@Override
	public View getMiddleView(Context c, ViewGroup parentView) {
		TextView middleView = TitleBarUtils.getTitleView(getActivity());
		middleView.setText("委托找房");
		return middleView;
	}

	@Override
	public View getRightView(Context c, ViewGroup parentView) {
		// No right-hand title bar view.
		return null;
	}

	@Override
	public void postTitleBar(ViewGroup titleBar) {

	}
	
	/**
	 * Holds the extra-requirement items; selection state lives on each GridItem, and getView reads
	 * it on every bind.
	 */
	class MyGridAdapter extends BaseAdapter {
        private List<GridItem> mDataList = new ArrayList<GridItem>();
        public void setData(List<GridItem> dataList) {
            mDataList.clear();
            mDataList.addAll(dataList);
            notifyDataSetChanged();
        }
        
        /**
         * Joins the contents of selected items with commas in list order, e.g. "A" and "C"
         * selected gives "A,C"; the trailing comma is deleted, and with nothing selected the
         * result is an empty string.
         */
        public String getSelectedItems(){
			StringBuilder sb = new StringBuilder();
			for (GridItem item : mDataList) {
				if (item.isSelected) {
					sb.append(item.content);
					sb.append(",");
				}
			} 
			if (sb.length() > 0) {
				sb.deleteCharAt(sb.length() - 1);
			}
			
			return sb.toString();
        }

        @Override
        public int getCount() {
            return mDataList.size();
        }

        @Override
        public Object getItem(int position) {
            return mDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final GridItem item = mDataList.get(position);
            ViewHolder viewHolder;
            // A recycled row keeps its ViewHolder in its tag, so the lookup of the text view runs
            // once per inflated row.
            if (convertView == null) {
                convertView = LayoutInflater.from(TTApplication.getContext()).inflate(R.layout.community_grid_item, null);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Selected rows get the fixed selected background and white text; others use the
            // selector drawable and a color state list.
            if (item.isSelected) {
            	convertView.setBackgroundResource(R.drawable.bg_community_selected);
                viewHolder.mItemTv.setTextColor(TTApplication.getContext().getResources().getColor(R.color.white));
            } else {
            	convertView.setBackgroundResource(R.drawable.community_grid_bg_selector);
                viewHolder.mItemTv.setTextColor(TTApplication.getContext().getResources().getColorStateList(R.color.choose_community_grid_text_color));
            }
            viewHolder.mItemTv.setText(item.content);
            // The listener is set on every bind because a recycled view may now show a different
            // item; it toggles that item and redraws the grid so the colors change.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                	item.isSelected = !item.isSelected;
                    notifyDataSetChanged();
                }
            });
            return convertView;
        }

        class ViewHolder {
            @InjectView(R.id.item_tv)
            TextView mItemTv;
            ViewHolder(View view) {
                ButterKnife.inject(this, view);
            }
        }
    }
	
	/**
	 * One grid entry: its label and whether the user has toggled it on.
	 */
	class GridItem {
		public boolean isSelected;
		public String content;
	}
	

}
