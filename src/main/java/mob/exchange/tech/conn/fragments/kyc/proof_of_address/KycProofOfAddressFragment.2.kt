package mob.exchange.tech.conn.fragments.kyc.proof_of_address

private const val REQUEST_CAMERA = 1
private const val REQUEST_GALLERY = 12

/**
 * Photo size bounds in bytes: 524288 to 10485760.
 */
private const val MIN_PHOTO_SIZE = 1024 * 512 // 512 kb
private const val MAX_PHOTO_SIZE = 1024 * 1024 * 10 // 10 mb

private const val PERMISSIONS_REQUEST_CODE = 123
