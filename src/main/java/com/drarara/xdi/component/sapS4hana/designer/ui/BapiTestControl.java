/*
 * Builds an SWT panel for testing one BAPI: a horizontal sash whose left pane holds the input
 * widgets and whose right pane holds the results. createControl must run first, because it creates
 * the input viewers and sets outputContent, which the other methods use. Input viewers are built
 * once from the controller's column definitions and kept in inputParametersUI and in two maps
 * keyed by structure or table name; setInputDatas fills them, and the getInput methods read back
 * what the viewers hold. setOutputDatas throws away the previous output widgets, builds tabs only
 * for structures and tables that returned rows, and fills them through the shared setDatas.
 */
package com.drarara.xdi.component.sapS4hana.designer.ui;

import com.drarara.xdi.component.sapS4hana.designer.Messages;
import com.drarara.xdi.component.sapS4hana.designer.ui.EditableViewerUI.ColumnInfo;
import com.drarara.xdi.component.sapS4hana.designer.ui.EditableViewerUI.IContentListener;
import com.drarara.xdi.component.sapS4hana.designer.ui.EditableViewerUI.IElement;
import com.drarara.xdi.component.sapS4hana.designer.ui.EditableViewerUI.Mode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;

/**
 * this to test datas of one BAPI.
 */
public class BapiTestControl {
	
	/**
	 * Matches a parenthesised part of a tab title, so splitting "ITEMS (3)" leaves "ITEMS " and
	 * the row count can be replaced rather than appended again.
	 */
	private static Pattern pattern = Pattern.compile("\\((.*?)\\)");

	
	private EditableViewerUI inputParametersUI;
	private EditableViewerUI outputParametersUI;

	/**
	 * Each map links a structure or table name to the viewer shown in its tab; the input maps are
	 * filled once in createControl, while the output maps are cleared and refilled on every
	 * setOutputDatas call.
	 */
	private Map<String, EditableViewerUI> inputTablesUIMap = new HashMap<String, EditableViewerUI>();
	private Map<String, EditableViewerUI> inputStructuresUIMap = new HashMap<String, EditableViewerUI>();
	private Map<String, EditableViewerUI> outputTablesUIMap = new HashMap<String, EditableViewerUI>();
	private Map<String, EditableViewerUI> outputStructuresUIMap = new HashMap<String, EditableViewerUI>();
	/**
	 * Right-hand pane of the sash; setOutputDatas disposes all its children and rebuilds them for
	 * each result.
	 */
	private Composite outputContent;

	public Composite createControl(Composite parent,final BapiControler controler) {
		SashForm sash = new SashForm(parent, SWT.HORIZONTAL);
		sash.setLayoutData(new GridData(GridData.FILL_BOTH));
		
		// A vertical sash stacks the parameter, structure and table groups, letting the user
		// resize them against each other.
		Composite input = new SashForm(sash, SWT.VERTICAL);
		
		//output create to assure the good order
		Composite output = new Composite(sash,SWT.NONE);
		{
			// With FillLayout, the single sash that setOutputDatas creates inside this pane takes
			// all its space.
			FillLayout  layout = new FillLayout();
			output.setLayout(layout);
			layout.marginHeight = 0;
			layout.marginWidth = 0;
			outputContent = output;
		}


		//Fill the parameter UIs if there is some
		if (! controler.getInputParametersColumns().isEmpty()) {
			Group iparameterG = new Group(input, SWT.NONE);
			iparameterG.setLayoutData(new GridData(GridData.FILL_BOTH));
			iparameterG.setLayout(new GridLayout());
			iparameterG.setText(Messages.BapiTestControl_1);
			
			//no tabs : just a list control
			this.inputParametersUI = new EditableViewerUI();
			Composite ui = inputParametersUI.createControl(iparameterG,controler.getInputParametersColumns(),Mode.LIST,true);
			
			ui.setLayoutData(new GridData(GridData.FILL_BOTH));		
		}

		// Structures use LIST mode, as each one carries a single row of fields.
		if (! controler.getInputStructure().isEmpty()) {
			Group istructuresG = new Group(input, SWT.NONE);
			istructuresG.setLayout(new GridLayout());
			istructuresG.setText(Messages.BapiTestControl_2);
			
			// A null key filter means every defined input structure gets a tab, even before any
			// data is set.
			if (!createTables(istructuresG,controler.getInputStructure(),Mode.LIST,true,inputStructuresUIMap,null,controler.getInputStructureTooltips())) {
				istructuresG.setVisible(false);
			}
		}
		
		if (! controler.getTables().isEmpty()) {
			Group itablesG = new Group(input, SWT.NONE);
			itablesG.setLayoutData(new GridData(GridData.FILL_BOTH));
			itablesG.setLayout(new GridLayout());
			itablesG.setText(Messages.BapiTestControl_3);
			
			// TABLE mode also attaches the row-count listener to each tab title in createTables.
			if (!createTables(itablesG,controler.getTables(),Mode.TABLE,true,inputTablesUIMap,null,controler.getTablesTooltips())) {
				itablesG.setVisible(false);
			}
		}
		
		return sash;
	}
	

	/**
	 * @param keyWithDatas : if specified only the tabs whose key is contained are created
	 * @return false if no tab is created
	 */
	private boolean createTables(Group tablesG,Map<String,List<ColumnInfo>> inputTables,Mode mode,boolean input,Map<String, EditableViewerUI> map,Collection<String> keyWithDatas,Map<String,String> tooltips) {
		// The folder is created only when the first key passes the filter, so a call where every
		// key is filtered out adds nothing to the group and returns false.
		TabFolder tabFolder = null;
		List<String> keys = new ArrayList<String>(inputTables.keySet());
		// Sorting fixes an alphabetical tab order, independent of the map's hash order.
		Collections.sort(keys);
		boolean isSet = false;
		for(final String k : keys) {
			if (keyWithDatas != null && ! keyWithDatas.contains(k)) {
				continue;
			}
			if (tabFolder == null) {
				tabFolder = new TabFolder(tablesG, SWT.BOTTOM);
				tabFolder.setLayoutData(new GridData(GridData.FILL_BOTH));
				tabFolder.setLayout(new GridLayout());
			}
			TabItem it = new TabItem(tabFolder, SWT.NONE);
			it.setText(k);
			// Tooltips are optional; a missing map or key leaves the tab without one.
			final String tooltip = tooltips != null ? tooltips.get(k) : null;
			if (tooltip!=null) {
				it.setToolTipText(tooltip);
			}
			EditableViewerUI ui = new EditableViewerUI();
			Composite control = ui.createControl(tabFolder,inputTables.get(k),mode,input);
			control.setLayoutData(new GridData(GridData.FILL_BOTH));
			it.setControl(control);
			// Only tables show a row count. For example, a tab "ITEMS" receiving 3 rows becomes
			// "ITEMS (3)"; a later change to 5 rows strips " (3)" and gives "ITEMS (5)"; 0 rows
			// restores "ITEMS".
			if (mode == Mode.TABLE) {
				ui.addContentListener(new IContentListener() {

					@Override
					public void handleContentChanged(int totalRows) {
						String t = it.getText();
						String[] p = pattern.split(t);
						if (totalRows > 0) {
							if (p.length > 0) {
								it.setText(p[0].trim() + " ("+totalRows+")");
							}
						} else {
							it.setText(p[0].trim());
						}
					}
				});
			}
			// A repeated key replaces the earlier viewer in the map.
			map.put(k, ui);
			// The first tab created, which is the alphabetically first key kept, becomes the
			// selected one.
			if (!isSet) {
				tabFolder.setSelection(it);
				isSet = true;
			}
		}
		if (tabFolder != null) {
			return true;
		}
		return false;
	}


	/**
	 * Set the BAPI output datas
	 * @param controler
	 * @param params
	 * @param tablesData
	 * @param structuresData : map structure name <> single row data
	 */
	public void setOutputDatas(BapiControler controler,List<IElement> params ,Map<String, List<IElement>> tablesData ,Map<String,List<IElement>> structuresData) {
		
		//create Output control dynamically because some (or all) could be not needed
		{
			// Old output widgets are disposed, and outputParametersUI is reset so that setDatas
			// never writes to a disposed viewer when the new result has no parameters.
			for(Control c  : outputContent.getChildren()) {
				c.dispose();
				
				outputParametersUI = null;
			}
		}
		
		SashForm sash = new SashForm(outputContent, SWT.VERTICAL);
		
		
		// Clearing the maps drops entries that point to viewers disposed above.
		this.outputStructuresUIMap.clear();
		this.outputTablesUIMap.clear();

		//Fill the parameter UIs if there is some
		if (! params.isEmpty()) {
			Group parameterG = new Group(sash, SWT.NONE);
			parameterG.setLayoutData(new GridData(GridData.FILL_BOTH));
			parameterG.setLayout(new GridLayout());
			parameterG.setText(Messages.BapiTestControl_6);
			
			//no tabs : just a list control
			this.outputParametersUI = new EditableViewerUI();
			Composite ui = outputParametersUI.createControl(parameterG,controler.getOutputParametersColumns(),Mode.LIST,true);
			
			ui.setLayoutData(new GridData(GridData.FILL_BOTH));		
		}


		if (! controler.getOutputStructures().isEmpty()) {
			//select the tables that have datas
			List<String> tablesWithDatas = new ArrayList<String>();
			// Only structures with at least one row get a tab; e.g. structuresData {A:[row], B:[]}
			// yields a single tab "A".
			for(String k: structuresData.keySet()) {
				if (structuresData.get(k) != null && ! structuresData.get(k).isEmpty()) {
					tablesWithDatas.add(k);
				}
			}

			Group structuresG = new Group(sash, SWT.NONE);
			structuresG.setLayoutData(new GridData(GridData.FILL_BOTH));
			structuresG.setLayout(new GridLayout());
			structuresG.setText(Messages.BapiTestControl_7);
			
			// The false flag is passed through as the input argument of createControl; the group
			// is hidden when no structure returned data.
			if (!createTables(structuresG,controler.getOutputStructures(),Mode.LIST,false,outputStructuresUIMap,tablesWithDatas,controler.getOutputStructureTooltips())) {
				structuresG.setVisible(false);
			}

		}


		// The same table definitions serve both input and output, so returned rows land in tabs
		// whose columns match the input tables.
		if (! controler.getTables().isEmpty()) {
			//select the tables that have datas
			List<String> tablesWithDatas = new ArrayList<String>();
			for(String k: tablesData.keySet()) {
				if (tablesData.get(k) != null && ! tablesData.get(k).isEmpty()) {
					tablesWithDatas.add(k);
				}
			}
			

			Group tablesG = new Group(sash, SWT.NONE);
			tablesG.setLayoutData(new GridData(GridData.FILL_BOTH));
			tablesG.setLayout(new GridLayout());
			tablesG.setText(Messages.BapiTestControl_8);

			if (!createTables(tablesG,controler.getTables(),Mode.TABLE,false,outputTablesUIMap,tablesWithDatas,controler.getTablesTooltips())) {
				tablesG.setVisible(false);
			}

		}

		// The viewers must exist before they are filled, so this call follows every group
		// creation.
		setDatas(params, tablesData, structuresData,outputParametersUI,outputTablesUIMap,outputStructuresUIMap);
		
		// A forced layout sizes and places the widgets that were just created inside the already
		// visible pane.
		outputContent.layout(true);
	}
	
	/**fill the gui inputs
	 * @param inpuParemeters
	 * @param inputTables
	 * @param inputStructures
	 */
	public void setInputDatas(List<IElement> inpuParemeters ,Map<String,List<IElement>> inputTables ,Map<String,List<IElement>> inputStructures) {
		// Writes into the viewers created by createControl, so it must follow that call.
		setDatas(inpuParemeters,inputTables,inputStructures,inputParametersUI,inputTablesUIMap,inputStructuresUIMap);
	}
	
	/**fill the gui inputs/output
	 * @param parameterdata
	 * @param tablesData
	 * @param structuresData
	 * @param parameterUI
	 * @param tableUI
	 * @param structureUI
	 */
	protected void setDatas(List<IElement> parameterdata,
			Map<String, List<IElement>> tablesData,
			Map<String, List<IElement>> structuresData,
			EditableViewerUI parameterUI,
			Map<String, EditableViewerUI> tableUI,
			Map<String, EditableViewerUI> structureUI) {
		
		// A null viewer means there are no parameter columns, or no output parameters, and the
		// data is ignored.
		if (parameterUI!= null) {
			parameterUI.setInput(parameterdata);
		}
		// Names in the data without a matching viewer are skipped, and viewers whose names are
		// absent from the data keep their current input.
		for(String s : tablesData.keySet()) {
			EditableViewerUI ui = tableUI.get(s);
			if (ui != null) {
				ui.setInput(tablesData.get(s));
			}
		}
		for(String s : structuresData.keySet()) {
			EditableViewerUI ui = structureUI.get(s);
			if (ui != null) {
				ui.setInput(structuresData.get(s));
			}
		}

	}
	
	/**
	 * Returns the first row held by each input structure viewer, so each viewer must already have
	 * been given a list with at least one row or get(0) throws.
	 */
	public Map<String,IElement> getInputStructureData() {
		Map<String,IElement> map = new HashMap<String,IElement>();
		for(String s : inputStructuresUIMap.keySet()) {
			EditableViewerUI ui = inputStructuresUIMap.get(s);
			if (ui != null) {
				@SuppressWarnings("unchecked")
				IElement e = ((List<IElement>)ui.getViewer().getInput()).get(0);
				map.put(s,e);
			}
		}
		return map;
	}
	
	/**
	 * Returns the list the viewer currently holds, so edits made in the viewer appear in it; an
	 * empty list is returned when no parameter columns were defined.
	 */
	public List<IElement> getInputParameterData() {
		if (this.inputParametersUI != null) {
			@SuppressWarnings("unchecked")
			List<IElement> l = (List<IElement>)this.inputParametersUI.getViewer().getInput();
			return l;
		}
		return Collections.emptyList();
	}
	
	/**
	 * Maps each input table name to the list its viewer currently holds, giving one entry per tab
	 * built in createControl.
	 */
	public Map<String,List<IElement>> getInputTableData() {
		Map<String,List<IElement>> map = new HashMap<String,List<IElement>>();
		for(String s : inputTablesUIMap.keySet()) {
			EditableViewerUI ui = inputTablesUIMap.get(s);
			if (ui != null) {
				@SuppressWarnings("unchecked")
				List<IElement> l = (List<IElement>)ui.getViewer().getInput();
				map.put(s,l);
			}
		}
		return map;
	}


}
