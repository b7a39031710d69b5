/*
 * Host callbacks for refreshing filtered content and for choosing custom start or end dates.
 */
package mob.exchange.tech.conn.dialogs

interface FilterBottomDialogListener {
    fun updateChildrenFragmentsFilter()
    fun showDatePickerDialog()
    fun setIsFirstDateClicked(isFirstDateClicked: Boolean)
}
