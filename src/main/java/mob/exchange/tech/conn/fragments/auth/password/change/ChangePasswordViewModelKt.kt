package mob.exchange.tech.conn.fragments.auth.password.change
