package mob.exchange.tech.conn.fragments.auth.password.recovery.email
