/*
 * Shows OTP entries in a RecyclerView, each row giving the name and an active or inactive status
 * badge. setOtpList replaces the whole backing list and redraws every row. Each holder forwards
 * delete taps to the listener passed to the adapter.
 */
package mob.exchange.tech.conn.fragments.auth.otp.manage

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import mob.exchange.tech.conn.R
import mob.exchange.tech.conn.models.auth.otp.Otp
import mob.exchange.tech.conn.models.auth.otp.OtpStatus

class OtpAdapter(private val deleteClickListener: (Otp) -> Unit) : RecyclerView.Adapter<OtpAdapter.OtpViewHolder>() {

  private val data = ArrayList<Otp>()

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OtpViewHolder {
    return OtpViewHolder(
      LayoutInflater.from(parent.context).inflate(R.layout.item_otp, parent, false),
      deleteClickListener
    )
  }

  override fun getItemCount(): Int {
    return data.size
  }

  override fun onBindViewHolder(holder: OtpViewHolder, position: Int) {
    holder.bind(data[position])
  }

  fun setOtpList(list: List<Otp>) {
    // The elements are copied into the adapter's own list, so later changes to the caller's list
    // don't show until setOtpList is called again.
    data.clear()
    data.addAll(list)
    notifyDataSetChanged()
  }

  class OtpViewHolder(
    view: View,
    val deleteClickListener: (Otp) -> Unit,
    private val type: TextView = view.findViewById(R.id.tv_type),
    private val name: TextView = view.findViewById(R.id.tv_name),
    private val status: TextView = view.findViewById(R.id.tv_status),
    private val btnDelete: TextView = view.findViewById(R.id.btn_delete)
  ) : RecyclerView.ViewHolder(view) {

    /**
     * This is null until the first bind, so a tap before then is ignored.
     */
    var itemOtp: Otp? = null

    init {
      // itemOtp is read at tap time, so a recycled holder reports the OTP bound most recently, not
      // the first one.
      btnDelete.setOnClickListener { itemOtp?.let { otp -> deleteClickListener(otp) } }
    }

    fun bind(otp: Otp) {
      itemOtp = otp
      name.text = otp.name
      with(status) {
        // Any status other than ACTIVE gets the inactive text and background.
        if (otp.status == OtpStatus.ACTIVE) {
          setText(R.string.active)
          setBackgroundResource(R.drawable.bg_positive_rounded_2)
        } else {
          setText(R.string.not_active)
          setBackgroundResource(R.drawable.bg_text_primare_rounded_2)
        }
      }
    }
  }
}
